/*
 * Abstract base that names the paging, menu, back-press and SystemUiHider operations every reader
 * fragment must provide; setBook only returns this, and PdfReaderFragment does not override it.
 */
package co.ixtara.reader.fragments;

import androidx.fragment.app.Fragment;

import co.ixtara.reader.util.systemhider.SystemUiHider;

public abstract class ReaderFragment extends Fragment {
    public abstract void setSystemHider();
    public abstract ReaderFragment setSystemHider(SystemUiHider systemHider);
    public abstract void nextPage();
    public abstract void previousPage();
    public abstract void toggleMenu();
    public abstract boolean backPressed();

    public ReaderFragment setBook() {
        return this;
    }
}
