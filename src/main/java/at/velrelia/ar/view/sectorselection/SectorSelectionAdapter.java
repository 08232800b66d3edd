/*
 * Supplies the sector selector's item labels by zero-based index, with optional subtexts that must
 * match the labels one to one.
 */
package at.velrelia.ar.view.sectorselection;

public class SectorSelectionAdapter
{
	private String[] elements;

	private String[] subTexts;

	public SectorSelectionAdapter(String[] elements)
	{
		super();
		if (elements == null)
			throw new NullPointerException("elements array must not be null");

		this.elements = elements;
	}

	public SectorSelectionAdapter(String[] elements, String[] subTexts)
	{
		super();

		// The single-array constructor throws NullPointerException for null. This one reports any
		// null or length mismatch as IllegalArgumentException.
		if (elements == null || subTexts == null || elements.length != subTexts.length)
			throw new IllegalArgumentException("elements and subTexts arrays have to have equal length and must not be null");

		this.elements = elements;
		this.subTexts = subTexts;
	}

	public int getCount()
	{
		return (elements != null ? elements.length : 0);
	}

	public String getString(int position)
	{
		return elements[position];
	}

	public String getSubText(int position)
	{
		// Returns null when the adapter was built without subtexts.
		return (subTexts != null ? subTexts[position] : null);
	}
}
