package com.meltatra.xslui.tools;

import java.util.ArrayList;

/**
 * Quicksort utility for sorting an ArrayList.
 */
public final class QuickSort {
	/**
	 * Sorts the list in place. Without a comparer, Integers compare numerically and everything
	 * else by String.valueOf text. The handle is passed to the comparer unchanged.
	 */
	Comparer	comparer;
	ArrayList	input;
	Object		handle;

	QuickSort(ArrayList input, Comparer comparer, Object handle) {
		this.input = input;
		this.comparer = comparer;
		this.handle = handle;
	}

	public static void sort(ArrayList input) {
		new QuickSort(input, null, null).quickSort(); 
	}

	public static void sort(ArrayList input, Comparer comp, Object handle) {
		new QuickSort(input, comp, handle).quickSort(); 
	}

	void quickSort() {
		qs(0, input.size() - 1);
	}

	void qs(int left, int right) {	// Sort input[left..right]
		Object     pivot;
		int ll = left, rr = right;
		// Also covers empty ranges, such as qs(0, -1) for an empty list.
		if (ll >= rr) return;	// One element only
		if (ll == rr - 1) {	// Two elements only
			if (compare(at(ll), at(rr)) > 0) {
				swap(ll, rr);
			}
			return;
		}

		// Pick a pivot and move it out of the way
		pivot = at((left + right) / 2);
		// The pivot is parked at the right end during partitioning and put back at the meeting
		// index afterwards.
		swap((left + right) / 2, right);

		while (ll < rr) {

			// Search from `left' until an element larger than `pivot'
			// is found
			while ((compare(at(ll), pivot) <= 0) && (ll < rr)) {
				ll++;
			}

			// Search from `right' until an element smaller than
			// `pivot' is found
			while ((compare(pivot, at(rr)) <= 0) && (ll < rr)) {
				rr--;
			}

			if (ll < rr)
				swap(ll, rr);
		}
		// The loop ends with ll == rr. The element there moves to the right end, and the pivot
		// takes its final place at rr.
		input.set(right, at(rr));
		input.set(rr, pivot);

		qs(left, ll - 1);
		qs(rr + 1, right);
	}
	
	Object at(int a) { return input.get(a); }

	int compare(Object a, Object b) {
		if (comparer == null) {
			// Assumes both elements are Integers, so a list must not mix Integers with other
			// types.
			if (a instanceof Integer) {
				int ai = ((Integer) a).intValue();
				int bi = ((Integer) b).intValue();
				return ai < bi ? -1 : ai > bi ? 1 : 0;
			} else {
				return (String.valueOf(a).compareTo(String.valueOf(b)));
			}
		} else {
			return comparer.compare(handle, a, b);
		}
	}

	void swap(int a, int b) {
		Object t = input.get(a);
		input.set(a, input.get(b));
		input.set(b, t);
	}

	public static void main(String [] args) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < args.length; i++) {
			list.add(args[i]);
		}
		QuickSort.sort(list);
		System.out.println("Result:\n" + list);
	}
}
