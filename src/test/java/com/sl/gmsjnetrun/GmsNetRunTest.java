package com.sl.gmsjnetrun;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.sl.gmsjnet.GmsNetLink;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsObject;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrun.m_basemodel;

/** GmsNetRunBody as GmsJNetRun starts it with -net, -edit or -card, on node, link and card files made here. */
public class GmsNetRunTest {

	/** A model with named slots for cards. */
	public static class m_slots extends m_basemodel {
		@Override
		protected void init_extent_list() {
			GmsObject.newObjOwner = this;
			g$objects = new GmsObject[] { new GmsObject("G_Rect_30", "_SLOT1", "", 0, "", 800, 2400, 1600, 3200),
					new GmsObject("G_Rect_31", "_SLOT2", "", 0, "", 3200, 800, 4000, 1600) };
			GmsObject.newObjOwner = null;
		}
	}

	static String file(String text) throws Exception {
		File f = File.createTempFile("gmsnet", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), text.getBytes());
		return f.getPath();
	}

	// nodes in file units (80 world units each); A is linked to B and C, B to D
	static final String NODES = "com.sl.gmsjnet.GmsNetNode A 10 40 com.sl.gmsjnet.i_netnode net:m_x:hier\n"
			+ "com.sl.gmsjnet.GmsNetNode B 20 40 com.sl.gmsjnet.i_netnode\n"
			+ "com.sl.gmsjnet.GmsNetNode C 30 40 com.sl.gmsjnet.i_netnode\n"
			+ "com.sl.gmsjnet.GmsNetNode D 40 40 com.sl.gmsjnet.i_netnode\n";
	static final String LINKS = "com.sl.gmsjnet.GmsNetLink AB A B com.sl.gmsjnet.i_netlink\n"
			+ "com.sl.gmsjnet.GmsNetLink AC A C com.sl.gmsjnet.i_netlink\n"
			+ "com.sl.gmsjnet.GmsNetLink BD B D com.sl.gmsjnet.i_netlink\n";

	static GmsNetRunBody start(String... args) {
		GmsNetRunBody body = new GmsNetRunBody();
		GmsJNetRunUI ui = new GmsJNetRunUI();
		ui.setBody(body);
		body.setUI(ui);
		body.processMainArguments(args);
		body.makeMainPanel();
		body.initApplication();
		body.startApplication();
		((Component)body.getMainRunPanel().gmsPanel).setSize(576, 432);
		return body;
	}

	static GmsNetRunPanel net(String mode) throws Exception {
		GmsNetRunPanel panel = (GmsNetRunPanel)start("com.sl.gmsjrun.m_basemodel", mode).getMainRunPanel();
		panel.setDataFileNames(file(NODES), file(LINKS));
		return panel;
	}

	/** a mouse event at a point given in file units */
	static void mouse(GmsPanelType p, int id, double fx, double fy) {
		Point d = new Point((int)Math.round(fx * 8), (int)Math.round(432 - fy * 8));
		MouseEvent e = new MouseEvent((Component)p, id, 0, id == MouseEvent.MOUSE_PRESSED ? MouseEvent.BUTTON1_DOWN_MASK : 0, d.x, d.y, 1, false, MouseEvent.BUTTON1);
		if (id == MouseEvent.MOUSE_PRESSED) p.getGmsEventState().mousePressed(e);
		else if (id == MouseEvent.MOUSE_RELEASED) p.getGmsEventState().mouseReleased(e);
		else p.getGmsEventState().mouseMoved(e);
	}

	static Point at(GmsAppObjectArray a, int i) {
		return new Point(a.elementAt(i).x, a.elementAt(i).y);
	}

	static void command(GmsNetRunPanel panel, String cmd) {
		panel.actionPerformed(new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, cmd));	// as the Edit menu sends it
	}

	static void click(GmsPanelType p, double fx, double fy) {
		mouse(p, MouseEvent.MOUSE_PRESSED, fx, fy);
		mouse(p, MouseEvent.MOUSE_RELEASED, fx, fy);
	}

	/** -net: the files give nodes and links; moving the mouse shows the closest node's name and drill-down target. */
	@Test
	public void netShowsNodesLinksAndNameUnderMouse() throws Exception {
		GmsNetRunPanel panel = net("-net");
		GmsAppObjectArray nodes = panel.getNetGraph().getNetNodes(), links = panel.getNetGraph().getNetLinks();
		assertEquals(4, nodes.size());
		assertEquals(3, links.size());
		assertSame(nodes.elementAt(1), ((GmsNetLink)links.elementAt(2)).getNode1());	// BD starts at B
		assertEquals(new Point(800, 3200), at(nodes, 0));

		mouse(panel.gmsPanel, MouseEvent.MOUSE_MOVED, 11, 41);
		assertEquals(" A", panel.sPanel.getGmsStringVar("slotname"));
		assertEquals(" net:m_x:hier", panel.sPanel.getGmsStringVar("infostring"));
	}

	/** Each layout chosen by class name reaches the graph and moves apart nodes that start at one point. */
	@Test(timeout = 60000)
	public void eachLayoutPlacesNodes() throws Exception {
		GmsNetRunPanel panel = net("-net");
		GmsAppObjectArray nodes = panel.getNetGraph().getNetNodes();
		for (String name : new String[] { "GmsNetGridLayoutManager", "GmsNetHierLayoutManager", "GmsNetSpringLayoutManager",
				"GmsNetCircLayoutManager", "GmsNetJGHierLayoutManager", "GmsNetJGSpringLayoutManager", "GmsNetOrganicLayoutManager" }) {
			panel.setDataFileNames(file(NODES.replaceAll(" [234]0 40 ", " 10 40 ")), file(LINKS));	// all four at one point
			panel.setLayoutClassName(name);
			assertEquals(name, panel.getNetGraph().getGmsLayout().getClass().getSimpleName());
			java.util.Set<Point> placed = new java.util.HashSet<Point>();
			for (int i = 0; i < 4; i++) placed.add(at(nodes, i));
			assertEquals(name, 4, placed.size());
		}
	}

	/** The JGraph layouts take a network without links, and the hierarchy one a cycle behind a root (A to B, B to D, D to B). */
	@Test(timeout = 60000)
	public void jgLayoutsTakeNoLinksAndCycles() throws Exception {
		GmsNetRunPanel panel = net("-net");
		GmsAppObjectArray nodes = panel.getNetGraph().getNetNodes();
		String[][] cases = { { "GmsNetJGSpringLayoutManager", "" },
				{ "GmsNetJGHierLayoutManager", LINKS + "com.sl.gmsjnet.GmsNetLink DB D B com.sl.gmsjnet.i_netlink\n" } };
		for (String[] c : cases) {
			panel.setDataFileNames(file(NODES.replaceAll(" [234]0 40 ", " 10 40 ")), file(c[1]));
			panel.setLayoutClassName(c[0]);
			java.util.Set<Point> placed = new java.util.HashSet<Point>();
			for (int i = 0; i < 4; i++) placed.add(at(nodes, i));
			assertEquals(c[0], 4, placed.size());
		}
	}

	/** -edit: the Edit menu commands add, connect, disconnect, move and delete with the mouse. */
	@Test
	public void editCommandsChangeTheNetwork() throws Exception {
		GmsNetRunPanel panel = net("-edit");
		GmsPanelType p = panel.gmsPanel;
		GmsAppObjectArray nodes = panel.getNetGraph().getNetNodes(), links = panel.getNetGraph().getNetLinks();

		command(panel, "add_node");
		click(p, 50, 20);
		assertEquals(5, nodes.size());
		assertEquals(new Point(4000, 1600), at(nodes, 4));

		command(panel, "connect_nodes");
		click(p, 50, 20);
		click(p, 40, 40);
		assertEquals(4, links.size());
		assertEquals("D", ((GmsNetLink)links.elementAt(3)).getNode2().getName());

		command(panel, "disconnect_nodes");
		click(p, 20, 40);
		click(p, 40, 40);
		assertEquals(3, links.size());	// BD gone

		command(panel, "move_node");
		mouse(p, MouseEvent.MOUSE_PRESSED, 30, 40);
		p.getGmsEventState().mouseDragged(new MouseEvent((Component)p, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, 240, 272, 1, false));
		mouse(p, MouseEvent.MOUSE_RELEASED, 30, 20);
		assertEquals(new Point(2400, 1600), at(nodes, 2));

		command(panel, "delete_node");
		click(p, 10, 40);
		assertEquals(4, nodes.size());
		assertEquals(1, links.size());	// AB and AC went with A
	}

	/** -card: the cards of the card file sit on the model objects their slots name. */
	@Test
	public void cardsSitOnTheirSlots() throws Exception {
		GmsNetRunBody body = new GmsNetRunBody();
		body.setUI(new GmsJNetRunUI());
		body.processMainArguments(new String[] { "-card" });
		body.makeMainPanel();	// initApplication is left out: -card also reads as -c, whose control dialog needs a display
		GmsCardRunPanel panel = (GmsCardRunPanel)body.getMainRunPanel();
		panel.setModelName("com.sl.gmsjnetrun.GmsNetRunTest$m_slots");
		((Component)panel.gmsPanel).setSize(576, 432);
		panel.setCardFileName(file("com.sl.gmsjnet.GmsNetCard \"Card 1\" \"_SLOT1\" com.sl.gmsjnet.i_netnode \"info 1\" -\n"
				+ "com.sl.gmsjnet.GmsNetCard \"Card 2\" \"_SLOT2\" com.sl.gmsjnet.i_netnode \"info 2\" -\n"));
		assertEquals(2, panel.cards.size());
		assertEquals(new Point(800, 2400), at(panel.cards, 0));
		assertEquals(new Point(3200, 800), at(panel.cards, 1));

		mouse(panel.gmsPanel, MouseEvent.MOUSE_MOVED, 40, 10);
		assertEquals("Slot: SLOT2", panel.sPanel.getGmsStringVar("slotname"));
	}
}
