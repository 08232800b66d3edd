/*
 * Receives the view, the newly centered item's text and index, and a finished flag on each
 * selection change.
 */
package at.velrelia.ar.view.sectorselection;

public interface OnItemSelectedListener
{
	public void onItemSelected(SectorSelectionView aSectorSelectView, String aCenteredString, int aCenteredPosition, boolean aFinished);
}
