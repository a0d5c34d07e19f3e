package coldfusion.runtime;

/**
 * A page writer over a shared character buffer: nested body contents write into the same buffer, each
 * from its logical mark on, and hand their output on by moving the enclosing writer's mark.
 */
public interface CFOutput {

	int getOutputCount();

	int getDisableCount();

	CharBuffer getBuffer();

	int getLogicalMark();

	void setLogicalMark(int mark);

	void cfoutput(boolean onoff);

	void enablecfoutputonly(boolean onoff);

	void clearAll();
}
