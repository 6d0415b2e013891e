/*
 * A key–value holder whose two parts can be replaced after construction; toString prints them as
 * "(k, v)".
 */
package elbelor.etc;

/**
 * Two values, a key and a value.
 */
public class Pair<K, V> {
	private K k;
	private V v;

	public Pair(K k, V v) {
		this.k = k;
		this.v = v;
	}

	public K getK() {
		return k;
	}

	public void setK(K k) {
		this.k = k;
	}

	public V getV() {
		return v;
	}

	public void setV(V v) {
		this.v = v;
	}

	@Override
	public String toString() {
		return "(" + k + ", " + v + ")";
	}
}
