/*
 * Defines a background task that can run, be cancelled and then release its resources.
 */
package co.ixtara.reader.pdf;

public interface CancellableTaskDefinition<Params, Result> {
	Result doInBackground(Params... params);

	void doCancel();

	void doCleanup();
}
