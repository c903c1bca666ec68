package com.meltatra.iabs.xmlplug;

public class SortUtils {

	/**
	 * Sorts list[left..right] inclusive, ignoring case: descending when sort is true, ascending
	 * when false. Every swap is mirrored in secondary, so secondary[i] stays paired with list[i].
	 * Both arrays must reach index right.
	 */
	public static void quickSort(String[] list,
			final int[] secondary,
			int left, int right, boolean sort)
	{
	int					partition;
		final Integer	_trueInt = new Integer(1);
	
		// Ranges of zero or one element are already in order; this also ends recursion when
		// partition-1 falls below left.
		if(left >= right) { return; }
	
		if (sort) {
			partition = partitionDec(list, secondary, left, right);
		}
		else {
			partition = partitionInc(list, secondary, left, right);
		}
	
		quickSort(list, secondary, left, partition-1, sort);
		quickSort(list, secondary, partition+1, right, sort);
	}


	/**
	 * Uses list[left] as the pivot and returns its final index. Afterwards no element before that
	 * index compares below the pivot, and none after it compares above.
	 */
	private static int partitionDec(String[] list,
			final int[] secondary,
			int left, int right)
	{
		int			_first;
		boolean		done;

		_first = left;

		done = true;
		while(done)
			{
			/* From the right, look for the first value greater
			than the value at low: */

			while(	list[_first].compareToIgnoreCase(list[right]) >= 0
					&& _first != right)
				{ right--; }

				if(_first == right) { done = false; }

			/* If this value is greater, swap it and the one
			at first: */

			if(list[_first].compareToIgnoreCase(list[right]) < 0)
				{
				/* Swap the list entries */
				swap(list, secondary, _first, right);

				/* The partitioning element is
				at the right: */
				_first = right;
				}

			/* From the left, look for the first value
			less than the value at first: */

			while(	list[left].compareToIgnoreCase(list[_first]) >= 0
					&& left != _first)
				{ left++; }

			if(_first == left) { return _first; }

			/* If this value is less, swap it and
			the one at first: */

			if(list[left].compareToIgnoreCase(list[_first]) < 0)
				{
				/* Swap the list entries */
				swap(list, secondary, _first, left);

				/* The partitioning element is
				at the left: */
				_first = left;
				}
			}

		return 0;
	}

	/**
	 * Mirror of partitionDec with the comparisons reversed, giving ascending order.
	 */
	private static int partitionInc(String[] list,
			final int[] secondary,
			int left, int right)
	{
		int			_first;
		boolean		done;

		_first = left;

		done = true;
		while(done)
			{
			/* From the right, look for the first value less
			than the value at low: */

			while(	list[_first].compareToIgnoreCase(list[right]) <= 0
					&& _first != right)
				{ right--; }

				if(_first == right) { done = false; }

			/* If this value is less, swap it and the one
			at first: */

			if(list[_first].compareToIgnoreCase(list[right]) > 0)
				{
				/* Swap the list entries */
				swap(list, secondary, _first, right);

				/* The partitioning element is
				at the right: */
				_first = right;
				}

			/* From the left, look for the first value
			greater than the value at first: */

			while(	list[left].compareToIgnoreCase(list[_first]) <= 0
					&& left != _first)
				{ left++; }

			if(_first == left) { return _first; }

			/* If this value is greater, swap it and
			the one at first: */

			if(list[left].compareToIgnoreCase(list[_first]) > 0)
				{
				/* Swap the list entries */
				swap(list, secondary, _first, left);

				/* The partitioning element is
				at the left: */
				_first = left;
				}
			}

		return 0;
	}



	public static void swap(String list[], final int secondary[],
			int left, int right)
	{
		String 		temp;
		int			itemp;

		temp = list[left];
		itemp = secondary[left];

		list[left] = list[right];
		secondary[left] = secondary[right];

		list[right] = temp;
		secondary[right] = itemp;
	}
}
