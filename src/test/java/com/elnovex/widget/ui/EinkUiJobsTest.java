/*
 * Tests three editing behaviours of InkView against the renderer of its editor: selecting a span
 * of characters, dragging a block by its handle, and scrolling a block taller than its box. Each
 * test adds a TextBlockNode to the renderer with a bounding box and drives one UI helper with
 * direct calls or synthetic MotionEvents. It then reads the outcome back from the renderer, the
 * ink canvas drawables, the view's attributes or the undo stack. JUnit builds a new instance per
 * test, so the inkView and renderer fields start fresh each time.
 */
package com.elnovex.widget.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.elnovex.eink.attribute.PaddingAttribute;
import com.elnovex.eink.attribute.ScrollAttribute;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.text.CharNode;
import com.elnovex.eink.data.text.TextBlockNode;
import com.elnovex.eink.render.InkRenderer;
import com.elnovex.widget.InkView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Words selected, a shape moved by its handle, a text block scrolled, on the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EinkUiJobsTest {
    private final InkView inkView = new InkView(RuntimeEnvironment.getApplication());
    private final InkRenderer renderer = inkView.getInkEditor().getRenderer();

    /**
     * Builds a one-pointer event at (x, y); this obtain overload is used because it can set
     * toolType, which these tests vary between stylus and finger.
     */
    private static MotionEvent event(int action, float x, float y, int tool) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.toolType = tool;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, 1, new MotionEvent.PointerProperties[] { p },
                new MotionEvent.PointerCoords[] { c }, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * A drag as the UI sees it: down at the first point, one move to the second, up there.
     */
    private void stylus(ShapeUI ui, float x0, float y0, float x1, float y1) {
        int s = MotionEvent.TOOL_TYPE_STYLUS;
        ui.onTouch(inkView, event(MotionEvent.ACTION_DOWN, x0, y0, s));
        ui.onTouch(inkView, event(MotionEvent.ACTION_MOVE, x1, y1, s));
        ui.onTouch(inkView, event(MotionEvent.ACTION_UP, x1, y1, s));
    }

    @Test
    public void selectWordsThenDelete() {
        // The node gets 17 character children indexed in one run, 11 from the first string and 6
        // from the second, so 6 to 10 spell world and 11 starts the second string.
        TextBlockNode block = new TextBlockNode("hello world", "second");
        renderer.add(block, new RectF(0, 0, 400, 200));
        WordSelection selection = new WordSelection(inkView);
        selection.setTextBlockNode(block);
        NodeSequence chars = block.getChildren();
        selection.setStartEndNode((CharNode) chars.get(6), (CharNode) chars.get(10));
        assertTrue(selection.isSelected());
        assertEquals("world", selection.getString());
        // A live selection puts two drawables on the ink canvas.
        assertEquals(2, inkView.getInkCanvas().getDrawables().size());

        selection.setStartEndNode((CharNode) chars.get(6), (CharNode) chars.get(12));
        // Index 12 is the second letter of the second string; the newline marks where the
        // selection crosses from one string to the next.
        assertEquals("world\nse", selection.getStringWithBreakLine());

        selection.setStartEndNode((CharNode) chars.get(5), (CharNode) chars.get(10));
        // Indexes 5 to 10, the space and world, are removed: 17 - 6 leaves 11 nodes.
        selection.delete();
        assertEquals("hellosecond".length(), block.getChildren().size());
        // The deletion went onto the view's undo stack, so one undo brings back all 17 nodes.
        inkView.getUndoStack().undo();
        assertEquals(17, block.getChildren().size());
        selection.hideSelectionStatu();
        // Hiding the selection removes both drawables it added.
        assertEquals(0, inkView.getInkCanvas().getDrawables().size());
    }

    @Test
    public void shapeMovedByItsHandle() {
        TextBlockNode block = new TextBlockNode("shape");
        renderer.add(block, new RectF(10, 10, 110, 60));
        inkView.setSelectedMode(true);
        ShapeUI ui = new ShapeUI();
        ui.onLoad(inkView);
        // The drag from (0,0) to (50,50) overlaps the block's box (10,10,110,60), and with
        // selected mode on it selects the block.
        stylus(ui, 0, 0, 50, 50);
        assertTrue(ui.isSelected());
        assertEquals(2, inkView.getInkCanvas().getDrawables().size());

        // The drag starts at (60,30), inside the box, and moves by (20,20); idling then runs what
        // the move posted to the main looper before bounds are read.
        stylus(ui, 60, 30, 80, 50);
        shadowOf(Looper.getMainLooper()).idle();
        // (10,10,110,60) shifted by (20,20) gives (30,30,130,80), and the extend button's bounds
        // follow the same box.
        assertEquals(new RectF(30, 30, 130, 80), renderer.getBounds(block, true));
        assertEquals(new RectF(30, 30, 130, 80), ui.getExtendButtonBounds());
        // The whole move is one undo entry, so a single undo restores the original box.
        inkView.getUndoStack().undo();
        assertEquals(new RectF(10, 10, 110, 60), renderer.getBounds(block, true));
    }

    @Test
    public void textBlockScrollsWithinItsPadding() {
        // 5 characters a line, 6 lines: 180 high in a block of 100 less 20 of padding.
        TextBlockNode block = new TextBlockNode("abcdefghijklmnopqrstuvwxyz0123");
        // Padding of 10 at top and bottom leaves 80 of the 100-high box for the 180 of text.
        block.setAttribute(new PaddingAttribute(new RectF(0, 10, 0, 10)));
        renderer.add(block, new RectF(0, 0, 100, 100));
        TextBlockInputUI input = new TextBlockInputUI(inkView);
        NodeSequence chars = block.getChildren();
        // The cursor sits on the last character, so anchoring scrolls until the bottom line is in
        // view.
        input.setCursor(new Cursor(block, (CharNode) chars.get(chars.size() - 1)));
        TextBlockScrollController controller = new TextBlockScrollController(input);
        controller.setHandler(new Handler(Looper.getMainLooper()));

        // 180 of content in an 80-high area gives a scroll of -(180 - 80) = -100, stored under
        // KEY_TEXTBLOCK_SCROLL.
        controller.anchorLayoutScroll(block, false);
        assertEquals(-100f, inkView.getAttributes().getValue("KEY_TEXTBLOCK_SCROLL"));

        int finger = MotionEvent.TOOL_TYPE_FINGER;
        controller.handleFinger(event(MotionEvent.ACTION_DOWN, 50, 50, finger));
        // Moving up by 20 would scroll beyond the end of the content, so the render item's
        // ScrollAttribute stays at -100.
        controller.handleFinger(event(MotionEvent.ACTION_MOVE, 50, 30, finger));
        assertEquals(-100f, renderer.getRenderItem(block).getAttribute(ScrollAttribute.class).getValue(), 0f);
        // Measured from the last move at y=30, the finger goes down 60, so -100 + 60 = -40 is read
        // back once it lifts.
        controller.handleFinger(event(MotionEvent.ACTION_MOVE, 50, 90, finger));
        controller.handleFinger(event(MotionEvent.ACTION_UP, 50, 90, finger));
        assertEquals(-40f, inkView.getAttributes().getValue("KEY_TEXTBLOCK_SCROLL"));
    }
}
