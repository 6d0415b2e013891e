/*
 * Holds three values of separate types; the fields are final, set once in the constructor and only
 * read afterwards.
 */
package elbelor.etc;

/**
 * Three values.
 */
public class Triple<A, B, C> {
	private final A first;
	private final B second;
	private final C third;

	public Triple(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	public C getThird() {
		return third;
	}
}
