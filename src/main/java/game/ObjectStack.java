/*
 * LIFO stack with room for 100 objects; pushing a 101st, or popping or peeking while empty, throws
 * an array index exception.
 */
package game;

public final class ObjectStack {
	private int size = 0;
	private Object[] items = new Object[100];

	public ObjectStack(int accumCount) {
		size = 0;
	}
	
	public final void push(Object obj) {
		items[size] = obj;
		size++;
	}

	public final Object pop() {
		size--;
		Object obj = items[size];
		items[size] = null;
		return obj;
	}

	public final Object peek() {
		return items[size - 1];
	}
}
