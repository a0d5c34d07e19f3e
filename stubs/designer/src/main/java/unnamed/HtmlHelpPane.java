// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/** An HTML help page in a scroll pane, with a header; links go to hyperlinkUpdate. */
public class HtmlHelpPane extends JScrollPane implements HyperlinkListener {
	private final JEditorPane editor = new JEditorPane();
	private final JLabel header = new JLabel();

	public HtmlHelpPane() {
		setViewportView(editor);
		setColumnHeaderView(header);
		editor.addHyperlinkListener(this);
	}

	public void hyperlinkUpdate(HyperlinkEvent e) {
	}

	public JComponent getHeaderComponent() { return header; }
	public void setContentType(String type) { editor.setContentType(type); }
	public void setEditable(boolean editable) { editor.setEditable(editable); }
	public void setText(String text) { editor.setText(text); }

	public void setPage(URL url) {
		try {
			editor.setPage(url);
		} catch (IOException e) {
			editor.setText(url.toString());
		}
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		if (editor != null)
			editor.setFont(font);
	}

	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		if (editor != null)
			editor.setBackground(color);
	}
}
