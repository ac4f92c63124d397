/*
 * Contract whose setters return RiseNumberTextView, allowing chained configuration before start is
 * called.
 */
package tr.brirovex.extras;

public interface RiseNumberBase {

	RiseNumberTextView setDuration(long duration);

	void start();

	RiseNumberTextView withNumber(float number);

	RiseNumberTextView withNumber(int number);

	void setOnEnd(RiseNumberTextView.EndListener callback);
}
