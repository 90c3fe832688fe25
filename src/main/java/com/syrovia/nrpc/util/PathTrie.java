package com.syrovia.nrpc.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes '/'-separated paths to values. A segment holding {...} is a wildcard that matches any one
 * segment; a literal segment wins over a wildcard at the same place, and only a whole-path match
 * returns a value.
 */
public class PathTrie<T> {

	public interface Decoder {
		String decode(String value);
	}

	/**
	 * Passes values through as they are.
	 */
	public static final Decoder NO_DECODER = new Decoder() {
		@Override
		public String decode(String value) {
			return value;
		}
	};

	private class Node {
		/**
		 * For a wildcard node, the name between the braces of the first path inserted through it.
		 */
		final String wildcardName;
		final Map<String, Node> children = new HashMap<String, Node>();
		Node wildcard = null;
		T value = null;

		Node(String wildcardName) {
			this.wildcardName = wildcardName;
		}
	}

	private final Decoder decoder;
	private final Node root = new Node(null);

	public PathTrie(Decoder decoder) {
		this.decoder = decoder;
	}

	public void insert(String path, T value) {
		Node node = root;
		for (String segment : Strings.splitStringToArray(path, '/')) {
			int open = segment.indexOf('{');
			int close = segment.indexOf('}');
			if (open != -1 && close > open) {
				if (node.wildcard == null) {
					node.wildcard = new Node(segment.substring(open + 1, close));
				}
				node = node.wildcard;
			} else {
				Node child = node.children.get(segment);
				if (child == null) {
					child = new Node(null);
					node.children.put(segment, child);
				}
				node = child;
			}
		}
		node.value = value;
	}

	/**
	 * Returns the value of the matching path, or null; each wildcard's value goes into params in
	 * path order.
	 */
	public T retrieve(String path, Map<String, String> params) {
		return retrieve(root, Strings.splitStringToArray(path, '/'), 0, params);
	}

	private T retrieve(Node node, String[] segments, int index, Map<String, String> params) {
		if (index == segments.length) {
			return node.value;
		}
		Node child = node.children.get(segments[index]);
		if (child != null) {
			T value = retrieve(child, segments, index + 1, params);
			if (value != null) {
				return value;
			}
		}
		if (node.wildcard != null) {
			String name = node.wildcard.wildcardName;
			params.put(name, decoder.decode(segments[index]));
			T value = retrieve(node.wildcard, segments, index + 1, params);
			if (value != null) {
				return value;
			}
			params.remove(name);
		}
		return null;
	}
}
