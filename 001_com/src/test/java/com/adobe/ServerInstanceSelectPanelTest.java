/*
 * Drives the instance selection panel through Runner. Each test seeds UPDABLE_INSTANCES, opens the
 * panel on the Swing thread and finds its check boxes by walking the component tree. It then
 * clicks the boxes while reading back INSTANCE_LIST through the proxy, along with the state of
 * Runner.next. The tests require one box per offered instance and a list that follows the ticked
 * boxes in display order. Next must be disabled exactly when nothing is ticked, and an
 * INSTANCE_LIST set earlier must limit the boxes shown.
 */
package com.adobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.Runner;

/**
 * Job B4: the instance screen, one box per updatable instance, rewriting the instance list.
 */
public class ServerInstanceSelectPanelTest extends InstallerTestSupport {

	/**
	 * Searches depth first, so boxes inside inner panels are found in component order; the tests
	 * pick boxes by that position.
	 */
	private static List<JCheckBox> boxes(Container c) {
		List<JCheckBox> found = new ArrayList<JCheckBox>();
		for (Component child : c.getComponents()) {
			if (child instanceof JCheckBox)
				found.add((JCheckBox) child);
			else if (child instanceof Container)
				found.addAll(boxes((Container) child));
		}
		return found;
	}

	private static JFrame openPanel() throws Exception {
		JFrame[] frame = new JFrame[1];
		// The panel is built on the event thread. The one-element array carries the frame out of
		// the lambda, and checked exceptions are wrapped because a Runnable cannot throw them.
		SwingUtilities.invokeAndWait(() -> {
			try {
				frame[0] = Runner.showPanel("com.adobe.ia.panel.ServerInstanceSelectPanel");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return frame[0];
	}

	@Test
	public void togglingTheBoxesRewritesTheListAndNext() throws Exception {
		vars.put("UPDABLE_INSTANCES", "cfusion,inst2,inst3");
		InstallerProxy p = Runner.setProxies(vars, new java.util.Properties());
		JFrame frame = openPanel();
		try {
			List<JCheckBox> boxes = boxes(frame.getContentPane());
			assertEquals(3, boxes.size());
			// Before any click every box is ticked, so the list equals the updatable instances.
			assertEquals("cfusion,inst2,inst3", p.substitute("$INSTANCE_LIST$"));
			SwingUtilities.invokeAndWait(() -> boxes.get(1).doClick());
			// Unticking the second box removes inst2 and keeps the others in their order.
			assertEquals("cfusion,inst3", p.substitute("$INSTANCE_LIST$"));
			assertTrue(Runner.next.isEnabled());
			SwingUtilities.invokeAndWait(() -> {
				boxes.get(0).doClick();
				boxes.get(2).doClick();
			});
			// With all three boxes unticked, the list is empty and Next must be off.
			assertEquals("", p.substitute("$INSTANCE_LIST$"));
			assertFalse(Runner.next.isEnabled());
			SwingUtilities.invokeAndWait(() -> boxes.get(1).doClick());
			assertEquals("inst2", p.substitute("$INSTANCE_LIST$"));
			assertTrue(Runner.next.isEnabled());
		} finally {
			// Disposing in finally closes the frame even when an assertion fails.
			frame.dispose();
		}
	}

	@Test
	public void aListFromAnEarlierScreenIsKept() throws Exception {
		vars.put("UPDABLE_INSTANCES", "cfusion,inst2");
		vars.put("INSTANCE_LIST", "inst2");
		Runner.setProxies(vars, new java.util.Properties());
		JFrame frame = openPanel();
		try {
			List<JCheckBox> boxes = boxes(frame.getContentPane());
			// Only inst2 gets a box, because the list chosen earlier wins over the full set of
			// updatable instances.
			assertEquals(1, boxes.size());
			assertEquals("inst2", boxes.get(0).getText());
		} finally {
			frame.dispose();
		}
	}
}
