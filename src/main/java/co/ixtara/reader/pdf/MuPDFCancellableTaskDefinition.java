/*
 * Backs cancellation with a MuPDF Cookie. doInBackground passes the cookie to the subclass's work,
 * doCancel aborts it, and doCleanup destroys it and nulls the field, so later cancel or cleanup
 * calls do nothing.
 */
package co.ixtara.reader.pdf;

import com.artifex.mupdf.fitz.Cookie;

public abstract class MuPDFCancellableTaskDefinition<Params, Result> implements
		CancellableTaskDefinition<Params, Result> {
	private Cookie cookie = new Cookie();

	@Override
	public void doCancel() {
		if (cookie == null)
			return;
		cookie.abort();
	}

	@Override
	public void doCleanup() {
		if (cookie == null)
			return;
		cookie.destroy();
		cookie = null;
	}

	@Override
	public final Result doInBackground(Params... params) {
		return doInBackground(cookie, params);
	}

	public abstract Result doInBackground(Cookie cookie,
			Params... params);
}
