/*
 * Tests URITrie routing, where literal segments and {name} wildcards map a path to the value
 * inserted for it. retrieve fills the caller's map with the wildcard values it matched. A wildcard
 * can also sit inside a segment, as in v{version}. Literal segments take priority, but matching
 * falls back to a wildcard branch when the literal one cannot finish the path.
 */
package com.syrovia.nrpc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class URITrieTest {

	@Test
	public void retrievesHandlersAndNamedPathVariables() {
		URITrie<String> trie = new URITrie<String>();
		trie.insert("/users/{id}", "user");
		trie.insert("/users/{name}/posts/{post}", "post");
		trie.insert("/users/me", "me");
		trie.insert("/files/v{version}/list", "list");

		Map<String, String> params = new HashMap<String, String>();
		// No literal segment 7 is inserted under /users, so {id} takes it.
		assertEquals("user", trie.retrieve("/users/7", params));
		assertEquals("7", params.get("id"));

		params.clear();
		assertEquals("post", trie.retrieve("/users/bob/posts/3", params));
		assertEquals(2, params.size());
		assertEquals("bob", params.get("name"));
		assertEquals("3", params.get("post"));

		// A literal segment wins, but a path it can't finish falls back to the wildcard.
		params.clear();
		assertEquals("me", trie.retrieve("/users/me", params));
		assertTrue(params.isEmpty());
		// The fallback to {name} binds the literal text me as the variable's value.
		assertEquals("post", trie.retrieve("/users/me/posts/1", params));
		assertEquals("me", params.get("name"));

		params.clear();
		assertEquals("list", trie.retrieve("/files/2/list", params));
		assertEquals("2", params.get("version"));
	}

	@Test
	public void onlyWholePathsMatch() {
		URITrie<String> trie = new URITrie<String>();
		trie.insert("/users/{id}/posts", "posts");
		Map<String, String> params = new HashMap<String, String>();
		// A shorter path, a longer path and a different first segment all miss, and a miss leaves
		// params empty.
		assertNull(trie.retrieve("/users/7", params));
		assertNull(trie.retrieve("/users/7/posts/1", params));
		assertNull(trie.retrieve("/other/7/posts", params));
		assertTrue(params.isEmpty());
		// A trailing slash after the last segment still matches the route.
		assertEquals("posts", trie.retrieve("/users/7/posts/", params));
	}
}
