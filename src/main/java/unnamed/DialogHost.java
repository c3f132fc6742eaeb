/*
 * Callbacks the text panel uses to read host state, request redraws, advance, finish and report a
 * choice.
 */
package unnamed;

public interface DialogHost {
	public void startNext();
	public void finish();
	public void setChoice(boolean choice);
	public int getState();
	public void requestRedraw();
}
