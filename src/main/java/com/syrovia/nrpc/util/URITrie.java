package com.syrovia.nrpc.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class URITrie<T>{
	/**
	 * Pairs a handler with its brace wildcard names, in path order, so retrieval can rename
	 * captured values by position.
	 */
	class HandlerEntry {
        final T handler;
        final String[] params;

        HandlerEntry(T handler, String[] params) {
            this.handler = handler;
            this.params = params;
        }
    }
	
	PathTrie<HandlerEntry> m_pathTrie = null;

	/**
     * Constructs an URITrie with no decoder.
     */
	public URITrie() {
		m_pathTrie = new PathTrie<HandlerEntry>(PathTrie.NO_DECODER);
	}

	private boolean isNamedWildcard(String key) {
		if(key.indexOf('{') != -1 && key.indexOf('}') != -1)
			return true;
		return false;
	}

	/**
	 * Inserts a path with a handler
	 */
	public void insert(String path, T handler) {
		String[] strings = Strings.splitStringToArray(path, '/');
		List<String> keyList = new ArrayList<String>();
		for(String key: strings) {
			if(this.isNamedWildcard(key)) {
				// Keeps only the text between the braces, e.g. "user{id}" gives "id".
				key = key.substring(key.indexOf('{')+1, key.indexOf('}'));
				keyList.add(key);
			}
		}

		HandlerEntry newValue = new HandlerEntry(handler, keyList.toArray(new String[keyList.size()]));
		this.m_pathTrie.insert(path, newValue);
	}

	/**
	 * Returns the handler registered under the matching path,
	 * and adds all params found during the retrieval to the
	 * passed in {@link Map <String,String>}
	 *
	 */
	public T retrieve(String path, Map<String, String> params) {
		// Insertion order matters: the i-th captured value takes the i-th wildcard name recorded
		// at insert.
		Map<String, String> innerParams = new LinkedHashMap<String, String>();
		HandlerEntry value = this.m_pathTrie.retrieve(path, innerParams);

		if (value == null) {
			return null;
		}

		int i = 0;
		for(String key: innerParams.keySet()) {
			if(i < value.params.length) {
				params.put(value.params[i], innerParams.get(key));
				++i;
			} else {
				// Values beyond the recorded names keep the key the trie reported.
				params.put(key, innerParams.get(key));
			}
		}

		return value.handler;
	}
}
