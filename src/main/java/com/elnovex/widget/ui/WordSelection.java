/*
 * Tracks a text selection inside one TextBlockNode, draws it, and deletes or replaces it.
 * setStartEndNode stores the range between two CharNodes of the text block's child sequence in
 * mMoveNodes. showSelectionStatu then places the start and end handle drawables on the InkCanvas
 * and updates the background highlight incrementally, keeping the painted range in
 * mSelectionNodes. replace and delete use classify to split mSelectionNodes into runs that share a
 * parent. A selection spanning several paragraphs becomes an undoable Action that removes the
 * runs, inserts any replacement and merges the paragraphs. setTextBlockNode must be called before
 * any range is set.
 */
package com.elnovex.widget.ui;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.elnovex.eink.data.ContainerNode;
import com.elnovex.eink.data.Node2;
import com.elnovex.eink.data.NodeContainer;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.Style;
import com.elnovex.eink.data.impl.NodeList2;
import com.elnovex.eink.data.impl.ParentRef;
import com.elnovex.eink.data.text.CharNode;
import com.elnovex.eink.data.text.ParagraphNode;
import com.elnovex.eink.data.text.TextBlockNode;
import com.elnovex.eink.edit.NodeActions;
import com.elnovex.eink.render.InkRenderer;
import com.elnovex.eink.style.SolidBackground;
import com.elnovex.eink.util.GeometryUtils;
import com.elnovex.eink.util.undo.action.Action;
import com.elnovex.widget.InkCanvas;
import com.elnovex.widget.InkView;
import com.elnovex.widget.ui.shape.resource.ResourceManager;

import java.util.ArrayList;

public class WordSelection {
    /**
     * Opaque ARGB colour painted behind selected nodes; NOT_SELECT_TEXT_BACKGROUND below has zero
     * alpha and is painted to clear that highlight again.
     */
    private static final int SELECT_TEXT_BACKGROUND = 0xFFDCE6EB;
    private static final int NOT_SELECT_TEXT_BACKGROUND = 0x00000000;
    /**
     * Pixel margin added, together with the handle size, around the text block bounds when
     * deciding whether a handle is drawn.
     */
    private static final int EXPANSION_BOUNDS = 5;
    private InkCanvas mInkCanvas;
    private InkView mInkView;
    /**
     * Range most recently chosen through setStartEndNode, inclusive of both end nodes; it is not
     * cleared when the selection is hidden.
     */
    private NodeSequence mMoveNodes;
    /**
     * Range whose background is currently painted; null means nothing is highlighted, so the next
     * show paints the whole of mMoveNodes.
     */
    private NodeSequence mSelectionNodes;

    ResourceManager mRm = ResourceManager.getDefault();
    /**
     * Handle drawables are looked up by name from the default ResourceManager once for each
     * instance, and their bounds are reset each time they are drawn.
     */
    Drawable mStrartDrawable = mRm.getDrawable("select_text_start");
    Drawable mEndDrawable = mRm.getDrawable("select_text_end");

    private boolean mIsSelected;
    private TextBlockNode mTextBlockNode;
    private CharNode mStartNode;
    private CharNode mEndNode;
    
    private SolidBackground mWordBackground = new SolidBackground(SELECT_TEXT_BACKGROUND);
    private OnWordSelectionListener mOnWordSelectionListener;
    /**
     * 10 dp converted to pixels with the system display metrics once, at class load; at density
     * 2.0 it is 20 px. It lets each handle overlap its character so it is easier to hit.
     */
    public static final int PIXEL_TOLERANCE = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 10,
            Resources.getSystem().getDisplayMetrics());

    public WordSelection(InkView inkView) {
        mInkView = inkView;
        mInkCanvas = inkView.getInkCanvas();
    }

    /**
     * Splits the selected nodes into runs of consecutive nodes sharing the same parent.
     * @param selectionNodes : the selected nodes
     * @param styleNodeChildList : receives the nodes of each run
     * @param styleList : receives the parent of each run
     */
    private void classify(NodeSequence selectionNodes, ArrayList<NodeSequence> styleNodeChildList, ArrayList<Node2> styleList) {
        // Walks the selection once, closing a run whenever the parent differs from the previous
        // node's parent. For parents P1,P1,P2,P2,P2 the runs are [0,2) under P1 and [2,5) under
        // P2; for P1,P2,P1 there are three runs. An empty selection fails at get(0), so callers
        // must pass at least one node.
        int fromIndex = 0;
        int toIndex = 0;
        Style preStyleNode = selectionNodes.get(fromIndex).getParent();
        int childNodeCount = selectionNodes.size();
        for (int j = fromIndex + 1; j < childNodeCount; j++) {
            Style charStyle = selectionNodes.get(j).getParent();
            if (charStyle != preStyleNode) {
                toIndex = j;
                styleNodeChildList.add(selectionNodes.subSequence(fromIndex, toIndex));
                styleList.add(preStyleNode);
                preStyleNode = charStyle;
                fromIndex = toIndex;
            }
        }
        // The final run never meets a parent change inside the loop, so it is added here; this
        // also yields a single run when every node shares one parent.
        styleNodeChildList.add(selectionNodes.subSequence(fromIndex, childNodeCount));
        styleList.add(preStyleNode);
    }

    /**
     * deleteParaAction:(该方法主要写了删除段落和替换段落时的撤销和恢复操作).
     * @param textBlockEditable : the text block contain paragraph
     * @param selectionNodes : the selected nodes
     * @param replaceNodes : if replace operation, the character node is replaced character
     * @param styleNodeChildList : the selected nodes of each paragraph
     * @param styleList : the paragraphs containing the selected nodes
     * @param isFirstParInTextBlock : true if the selection starts in the first paragraph of the text block
     * @param isPrePara : true if the selection starts at the beginning of its paragraph
     * @param isNextPara : true if the selection ends at the end of its paragraph
     * @param index : the selected start node index 
     * @param indexPara : the selected start paragraph index
     * @return Action:(返回重写的undo() and redo() 方法的对象).
     */
    private Action deleteParaAction(final ContainerNode textBlockEditable,
            final NodeSequence selectionNodes, final NodeSequence replaceNodes,
            final ArrayList<NodeSequence> styleNodeChildList,
            final ArrayList<Node2> styleList, final boolean isFirstParInTextBlock,
            final boolean isPrePara, final boolean isNextPara, final int index,
            final int indexPara) {
        // The returned Action captures all the lists and flags as final, so redo and undo assume
        // the paragraphs and indexes still match the state at creation time.
        return new Action() {
            @Override
            public void redo() {
                // 1. remove style nodes from paragraph node.
                int paraSize = styleList.size();
                for (int i = 0; i < paraSize; i++) {
                    Node2 paraNode = styleList.get(i);
                    ContainerNode container = (ContainerNode) ((ParentRef) paraNode)
                            .getChildren();
                    // Each run is removed only from its own paragraph, so styleNodeChildList and
                    // styleList must stay index-aligned as classify built them.
                    container.removeAll(styleNodeChildList.get(i));          

                    // 0. remove empty paragraph node from textblock node.
                    if (container.size() == 0) {
                        // The first paragraph of the text block is kept even when
                        // it becomes empty.
                        if (!isFirstParInTextBlock || i != 0) {
                            // Paragraphs emptied by the removal are dropped from the text block;
                            // only paragraph 0 survives when it is the text block's first
                            // paragraph, so the block keeps a paragraph.
                            textBlockEditable.remove(paraNode);
                        }
                    }
                }

                // The surviving head paragraph receives the replacement nodes and then the
                // contents of every later paragraph; if the head is not a ParagraphNode, nothing
                // is merged.
                Node2 paraNode = (Node2) styleList.get(0);
                if (!(paraNode instanceof ParagraphNode))
                    return;
                ParagraphNode pPara = (ParagraphNode) paraNode;
                ContainerNode pContainerNode = (ContainerNode) pPara.getChildren();

                // 2.1 add replace nodes to the first paragraph
                pContainerNode.addAll(replaceNodes);

                // 2.2 merge the following paragraphs into the first one
                for (int i = 1; i < styleList.size(); i++) {
                    Node2 p = (Node2) styleList.get(i);
                    if (p instanceof ParagraphNode) {
                        pPara.merge(p);
                        // After merge the later paragraph is removed from the text block; removing
                        // one already dropped as empty at step 0 is attempted again here.
                        textBlockEditable.remove(p);
                    }
                }
            }

            @Override
            public void undo() {
                // 2.2 get Following node
                Node2 paraNode = (Node2) styleList.get(0);
                // Nodes after the reinsertion point in the merged head paragraph, i.e. what redo
                // appended after the replacement. With index 3, two replacement nodes and 9
                // children, nodes 5 to 8 are taken; they will move back to the last paragraph.
                NodeSequence follwingNodes = null;
                ContainerNode pContainerNode = (ContainerNode) ((ParagraphNode) paraNode)
                        .getChildren();
                int container_count = pContainerNode.size();

                if (replaceNodes != null) {
                    if (index + replaceNodes.size() < container_count) {
                        follwingNodes = pContainerNode.subSequence(index+ replaceNodes.size(), container_count);
                    }
                } else {
                    if (index < container_count) {
                        follwingNodes = pContainerNode.subSequence(index, container_count);
                    }
                }

                // 1. add nodes to first paragraph (only add the first paragraph node)
                ContainerNode container = (ContainerNode) ((ParentRef) paraNode).getChildren();
                // remove replace nodes
                if (replaceNodes != null && replaceNodes.size() > 0) {
                    // Replacement nodes are taken out before the removed run is reinserted at
                    // index, so the head paragraph is left with its original leading nodes plus
                    // the run.
                    container.removeAll(replaceNodes);
                }
                // 1.2 add first paragraph nodes
                container.insertAll(index, styleNodeChildList.get(0));
                // 1.3 remove following nodes from the first paragraph
                if (follwingNodes != null) {
                    // Removing the following nodes leaves the head paragraph as it was before the
                    // deletion.
                    container.removeAll(follwingNodes);
                }
                // 1.4 restore the last paragraph's nodes, followed by the following nodes
                ParagraphNode lastParaNode = (ParagraphNode) styleList
                        .get(styleList.size() - 1);
                ContainerNode lastParaContainerNode = (ContainerNode) lastParaNode
                        .getChildren();              
                // The last paragraph is rebuilt from scratch: its own run, then the following
                // nodes unless the selection ended exactly at that paragraph's end.
                lastParaContainerNode.clear();
                if (isNextPara || follwingNodes == null) {
                    lastParaContainerNode.addAll(styleNodeChildList.get(styleList
                            .size() - 1));
                } else {
                    lastParaContainerNode.addAll(styleNodeChildList.get(styleList
                            .size() - 1));
                    lastParaContainerNode.addAll(follwingNodes);
                }

                // Paragraphs removed by redo are put back into the head paragraph's parent; undo
                // stops here if that parent is not a NodeContainer or has no container children.
                Style styleNode = paraNode.getParent();

                if (styleNode == null || !(styleNode instanceof NodeContainer)) {
                    return;
                }

                // 2 add the removing paragraph nodes to textblock
                NodeContainer pNodeContain = (NodeContainer) styleNode;
                NodeSequence paragraphNodes = pNodeContain
                        .getChildrenOfType(ParagraphNode.class);

                if (paragraphNodes == null) {
                    return;
                }
                NodeSequence cotainerNode = pNodeContain.getChildren();
                if (!(cotainerNode instanceof ContainerNode)) {
                    return;
                }
                ContainerNode containerN = (ContainerNode) cotainerNode;

                // When the selection did not start at its paragraph's start, the head paragraph
                // stayed in place, so only paragraphs 1 and later are reinserted after it at
                // indexPara + i. Middle paragraphs get their run back; the last one was refilled
                // above.
                if (!isPrePara) { // no prefix paragraph
                    for (int i = 1; i < styleList.size(); i++) {
                        ContainerNode c = (ContainerNode) ((ParentRef) styleList
                                .get(i)).getChildren();
                        if (i != styleList.size() - 1) {
                            c.addAll(styleNodeChildList.get(i));
                        }
                        containerN.insert(indexPara + i, styleList.get(i));
                    }
                } else {
                    // When the selection started at its paragraph's start, the head paragraph is
                    // also reinserted at indexPara. If it is currently the text block's first
                    // paragraph it is removed first so it is not present twice.
                    for (int i = 0; i < styleList.size(); i++) {
                        ContainerNode c = (ContainerNode) ((ParentRef) styleList
                                .get(i)).getChildren();
                        if (i != styleList.size() - 1 && i != 0) {
                            c.addAll(styleNodeChildList.get(i));
                        }
                        if (i == 0 && paragraphNodes.get(0) == styleList.get(0)) {
                            containerN.remove(styleList.get(0));
                        }
                        containerN.insert(indexPara + i, styleList.get(i));
                    }
                }
            }
        };
    }

    private void drawSelectionFlag() {
        // The visible area is the text block bounds widened on every side by the start handle size
        // plus EXPANSION_BOUNDS; a handle is drawn only if its whole rectangle lies inside it.
        RectF inkRect = getInkRender().getBounds(mTextBlockNode, true);
        Rect rect = new Rect();
        rect.right = (int) (inkRect.right + mStrartDrawable.getIntrinsicWidth() + EXPANSION_BOUNDS);
        rect.top = (int) (inkRect.top - mStrartDrawable.getIntrinsicHeight() - EXPANSION_BOUNDS);
        rect.left = (int) (inkRect.left - mStrartDrawable.getIntrinsicWidth() - EXPANSION_BOUNDS);
        rect.bottom = (int) (inkRect.bottom + mStrartDrawable.getIntrinsicHeight() + EXPANSION_BOUNDS);
        Rect startRect = getStartBounds(mStartNode);
        Rect endRect = getEndBounds(mEndNode);
        if(rect.contains(startRect)) {
            mStrartDrawable.setBounds(getStartBounds(mStartNode));
            // The handles are added to layer 2 of the InkCanvas; hideSelectionFlag removes them
            // again before a redraw.
            mInkCanvas.addDrawable(2, mStrartDrawable);
        }
        if(rect.contains(endRect)) {
            mEndDrawable.setBounds(getEndBounds(mEndNode));
            mInkCanvas.addDrawable(2, mEndDrawable);
        }
    }

    /**
     * 过滤相同的节点，获得剩余节点
     */
    private NodeSequence filterSameNode(NodeSequence nodes,
            NodeSequence sourceNodeSequence) {
        // Returns the nodes of sourceNodeSequence that are absent from nodes, in source order;
        // with nodes [a,b] and source [a,b,c,d] the result is [c,d]. Each check uses contains, so
        // cost grows with the product of the sizes.
        NodeSequence res = null;
        ArrayList<Node2> temps = new ArrayList<Node2>();
        int size = sourceNodeSequence.size();
        for (int i = 0; i < size; i++) {
            Node2 node = sourceNodeSequence.get(i);
            if (!nodes.contains(node)) {
                temps.add(node);
            }
        }

        res = new NodeList2(temps);
        return res;
    }

    /**
     * Returns the first child of the given type, or null when node is not a NodeContainer or has
     * no such child; the cast is unchecked, so T must match childClass.
     */
    @SuppressWarnings("unchecked")
	private <T> T findFirstChild(Node2 node, Class<T> childClass) {
        if (node instanceof NodeContainer) {
        	NodeSequence childNodes = ((NodeContainer) node).getChildrenOfType(childClass);
            if (childNodes == null || childNodes.size() <= 0) {
                return null;
            }
            Node2 childNode = childNodes.get(0);
            return (T) childNode;
        }
        return null;
    }

    private InkRenderer getInkRender() {
        return mInkView.getInkEditor().getRenderer();
    }
    
    private boolean getNextPara(ContainerNode paraContainer, NodeSequence selection) {
        // Tells whether the selection ends at the end of its paragraph. For example, if the last
        // selected node is followed in the container by a node with a different parent, or by
        // nothing, the result is true.
        int len = selection.size();
        Node2 lastNode = selection.get(len - 1);
        int index = paraContainer.indexOf(lastNode);
        /* if this is the last paragraph */
        if (paraContainer.indexOf(lastNode) == paraContainer.size() - 1) {
            return true;
        }
        /* if this isn't the last paragraph, to see if paragraph-next) has exist*/
        Node2 nextNode = paraContainer.get(index + 1);
        Style Paragraph = selection.get(len - 1).getParent();
        // Same parent on the next node means the paragraph continues past the selection, so the
        // answer is false.
        return (Paragraph == nextNode.getParent() ? false : true);
    }

    private boolean getPrePara(ContainerNode paraContainer, NodeSequence selection) {
        /* if this node is firstly in the paraContainer */
        int index = paraContainer.indexOf(selection.get(0));
        if (index == 0) {
            return true;
        }
        Node2 preNode = paraContainer.get(index - 1);
        Style Paragraph = selection.get(0).getParent();
        return (Paragraph == preNode.getParent() ? false : true);
    }

    private void hideSelectionFlag() {
        mInkCanvas.removeDrawable(mStrartDrawable);
        mInkCanvas.removeDrawable(mEndDrawable);
    }
    
    private void hideTextHightLight() {
        // Does nothing until a text block is set; otherwise the painted range is cleared and both
        // end nodes are forgotten.
        if(mTextBlockNode == null)
            return;
        ContainerNode paraContainer = (ContainerNode) mTextBlockNode.getChildren();
        if(paraContainer == null)
            return;
        /**
         * clear the highlight of the selected nodes
         * */
        if(mMoveNodes != null && mSelectionNodes != null) {
            // Paints the transparent background over exactly the nodes painted before, then
            // invalidates the whole view by passing a null rectangle.
            if(getInkRender() != null) {
                getInkRender().setBackground(mTextBlockNode, mSelectionNodes, NOT_SELECT_TEXT_BACKGROUND);
                getInkRender().invalidate((RectF)null);
            }
            // Resetting mSelectionNodes makes the next showTextHeightLight paint all of mMoveNodes
            // instead of a difference.
            mSelectionNodes = null;
        }
        
        mStartNode = null;
        mEndNode = null;
    }
    
    private void showTextHeightLight() {
        ContainerNode paraContainer = (ContainerNode) mTextBlockNode.getChildren();
        if(paraContainer == null)
            return;
        /**
         * first will get all nodes which aren't contained in the original highlighted nodes
         * the nodes need to be smaller than the selected move nodes
         * and highlights
         * */
        if(mMoveNodes != null) {
            // First show: the whole new range is painted and becomes the painted range by
            // reference.
            if(mSelectionNodes == null) {
                if(getInkRender() != null) {
                    getInkRender().setBackground(mTextBlockNode, mMoveNodes, SELECT_TEXT_BACKGROUND);
                    mSelectionNodes = mMoveNodes;
                }
            } else if(mSelectionNodes.size() <= mMoveNodes.size()){
                NodeSequence showNodes = filterSameNode(mSelectionNodes, mMoveNodes);
                if(getInkRender() != null) {
                    getInkRender().setBackground(mTextBlockNode, showNodes, SELECT_TEXT_BACKGROUND);
                }
                mSelectionNodes = new NodeList2(mMoveNodes.toList());
            } else {
                // If the range shrank, only the nodes that left it are repainted transparent, and
                // the copy of the new range becomes the painted record.
                NodeSequence nodes = filterSameNode(mMoveNodes, mSelectionNodes);
                if(getInkRender() != null) {
                    getInkRender().setBackground(mTextBlockNode, nodes, NOT_SELECT_TEXT_BACKGROUND);
                }
                mSelectionNodes = new NodeList2(mMoveNodes.toList());
            }
        }
        
        if(getInkRender() != null) {
            getInkRender().invalidate((RectF)null);
        }
    }

    /**
     * Finds the node that follows the last selected node in the text block's child sequence before
     * anything is removed, then deletes through replace(null). It returns that node, or null when
     * the selection reached the end.
     */
    public Node2 delete() {
        if(mTextBlockNode == null) {
            return null;
        }
        NodeSequence paraContainer = mTextBlockNode.getChildren();
        if (paraContainer == null) {
            return null;
        }

        Node2 firstNode = null;
        Node2 lastNode = mSelectionNodes.get(mSelectionNodes.size() - 1);

        // get the node following the selection
        int index = paraContainer.indexOf(lastNode);
        if(paraContainer.indexOf(lastNode) != paraContainer.size() -1) {
            firstNode = paraContainer.get(index + 1);
        }
        NodeSequence replaceNodes = null;
        replace(replaceNodes);

        return firstNode;
    } 

    public void deleteDraw() {
       hideSelectionFlag();
    }

    /**
     * The larger of the two handle heights, so one value covers both handles.
     */
    public float getCursorDrawableHeight() {
        float startFlagHeight = mStrartDrawable.getIntrinsicHeight();
        float endFlagHeight = mEndDrawable.getIntrinsicHeight();
        return startFlagHeight > endFlagHeight ? startFlagHeight : endFlagHeight;
    }

    /**
     * The larger of the two handle widths.
     */
    public float getCursorDrawableWidth() {
        float startFlagWidth = mStrartDrawable.getIntrinsicWidth();
        float endFlagWidth = mEndDrawable.getIntrinsicWidth();
        return startFlagWidth > endFlagWidth ? startFlagWidth : endFlagWidth;
    }

    /**
     * The end handle hangs below the end character's bottom-right corner, shifted left by
     * PIXEL_TOLERANCE. With right 200, tolerance 20 px and width 40, it spans x 180 to 220. Bounds
     * pass through the view transform first, so the result is in view coordinates.
     */
    public Rect getEndBounds(CharNode endNode) {
        InkRenderer inkRes = getInkRender();
        RectF rectF = inkRes.getBounds(endNode, true);
        handleSetBoundTranslate(rectF);
        return new Rect(
                (int)rectF.right - PIXEL_TOLERANCE,
                (int)rectF.bottom,
                (int)rectF.right + mEndDrawable.getIntrinsicWidth() - PIXEL_TOLERANCE,
                (int)rectF.bottom + mEndDrawable.getIntrinsicHeight());
    }

    public CharNode getEndNode() {
        return mEndNode;
    }

    public NodeSequence getSelectedCharNode() {
        return mSelectionNodes;
    }

    /**
     * The start handle hangs below the start character's bottom-left corner, to its left but
     * shifted right by PIXEL_TOLERANCE. With left 100, tolerance 20 px and width 40, it spans x 80
     * to 120.
     */
    public Rect getStartBounds(CharNode startNode) {
        InkRenderer inkRe = getInkRender();
        RectF rectF = inkRe.getBounds(startNode, true);
        handleSetBoundTranslate(rectF);
        return new Rect( (int)rectF.left - mStrartDrawable.getIntrinsicWidth() + PIXEL_TOLERANCE,
                (int)rectF.bottom,
                (int)rectF.left + PIXEL_TOLERANCE, 
                (int)rectF.bottom + mStrartDrawable.getIntrinsicHeight());
    }

    public CharNode getStartNode() {
        return mStartNode;
    }

    /**
     * Concatenates the text of CharNodes only, with no paragraph breaks; null when nothing is
     * highlighted, an empty string when the range has no CharNodes.
     */
    public String getString() {
        String res = null;
        
        if (mSelectionNodes == null) {
            return res;
        }

        int len = mSelectionNodes.size();
        res = "";
        Node2 node;
        for (int i = 0; i < len; i++) {
            node = mSelectionNodes.get(i);
            if (node instanceof CharNode) {
                res += ((CharNode) node).getText();
            }
        }
        
        return res;
    }
    
    /**
     * Like getString, but inserts a newline between the runs built by classify and none after the
     * last. For "ab" under P1 and "cd" under P2 the result is "ab\ncd"; with no highlight it is
     * empty.
     */
    public String getStringWithBreakLine() {
        if (mSelectionNodes == null) {
            return "";
        }

        ArrayList<NodeSequence> styleNodeChildList = new ArrayList<NodeSequence>();
        ArrayList<Node2> pelist = new ArrayList<Node2>();
        classify(mSelectionNodes, styleNodeChildList, pelist);

        // get select string
        String res = "";
        int pesize = pelist.size();
        Node2 node;
        for (int i = 0; i < pesize; i++) {
            NodeSequence nodes = styleNodeChildList.get(i);
            int len = nodes.size();
            for (int j = 0; j < len; j++) {
                node = nodes.get(j);
                if (node instanceof CharNode) {
                    res += ((CharNode) node).getText();
                }
            }
            if (i < pesize - 1) {
                res += "\n";
            }
        }
        
        return res;
    }

    /**
     * Maps rectF in place through the renderer's view transform. Without a renderer the matrix
     * stays identity and the rectangle is unchanged.
     */
    public void handleSetBoundTranslate(RectF rectF) {
        Matrix matrix = new Matrix();
        RectF tempRectF = new RectF();
        if(getInkRender() != null) {
            getInkRender().getViewTransform(matrix);
        }
        GeometryUtils.mapRect(rectF, matrix, tempRectF);

        rectF.set(tempRectF);
    }

    /**
     * Order matters for listeners: handles and highlight are already gone when cancleSelection is
     * called.
     */
    public void hideSelectionStatu() {
        mIsSelected = false;
        hideSelectionFlag();
        hideTextHightLight();
        if (mOnWordSelectionListener != null) {
            mOnWordSelectionListener.cancleSelection();
        }
    }

    /**
     * Hit-tests a point against the end handle only while a selection is shown; the point must be
     * in view coordinates, like getEndBounds.
     */
    public boolean isIntersectEnd(PointF pointF) {
        if(!mIsSelected)
            return false;
        Rect rect = getEndBounds(mEndNode);
        if(rect.contains((int)pointF.x, (int)pointF.y)) {
            return true;
        }
        return false;
    }

    /**
     * Same test for the start handle, using getStartBounds.
     */
    public boolean isIntersectStart(PointF pointF) {
        if(!mIsSelected)
            return false;
        Rect rect = getStartBounds(mStartNode);
        if(rect.contains((int)pointF.x, (int)pointF.y)) {
           return true;
        }
        return false;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    /**
     * Returns false only when there is no text block or it has no children; mSelectionNodes must
     * be non-null and non-empty, since classify reads its first node.
     */
    public boolean replace(NodeSequence replaceNodes) {

        if(mTextBlockNode == null) {
            return false;
        }
        ContainerNode container = (ContainerNode) mTextBlockNode.getChildren();
        if (container == null) {
            return false;
        }

        boolean isFirstParaSelection = false;
        boolean isPrePara = false;
        boolean isNextPara = false;


        int index = 0;
        int indexPara = 0;

        ArrayList<NodeSequence> styleNodeChildList = new ArrayList<NodeSequence>();
        ArrayList<Node2> styleList = new ArrayList<Node2>();

        /* get the select paragraph list style */
        classify(mSelectionNodes, styleNodeChildList, styleList);

        Action action = null;

        /* if  select a line in this pagraph */
        if (styleList.size() <= 1) {
            ParentRef paragraphNode = (ParentRef) styleList.get(0);
            ContainerNode paraContainer = (ContainerNode) paragraphNode.getChildren();
            index = paraContainer.indexOf(mSelectionNodes.get(0));
            action = NodeActions.createRemoveAction(paraContainer, mSelectionNodes);
            if (mInkView != null) {
                mInkView.addAndDoAction(action);
            } else {
                paraContainer.removeAll(mSelectionNodes);
            }

            // 2. add paragraph nodes
            if (replaceNodes != null && replaceNodes.size() != 0) {
                action = NodeActions.createInsertAction(paraContainer, index, replaceNodes);
                if (mInkView != null) {
                    mInkView.addAndDoAction(action);
                    return true;
                }
            }
            // Reached when there is no view or the replacement is null or empty; the nodes are
            // inserted directly, outside the undo history.
            paraContainer.insertAll(index, replaceNodes);
            return true;
        }

       
        /* check whether the selection starts in the first paragraph of the text block */
        ParagraphNode node = findFirstChild(mTextBlockNode, ParagraphNode.class);
        // Paragraph 0 is protected from removal when emptied only if it is the text block's first
        // paragraph.
        if (node == styleList.get(0)) {
            isFirstParaSelection = true;
        }

        isPrePara = getPrePara(container, mSelectionNodes);
        isNextPara = getNextPara(container, mSelectionNodes);

        NodeSequence paragraphNodes = mTextBlockNode.getChildrenOfType(ParagraphNode.class);
        if (paragraphNodes != null && paragraphNodes.size() > 0) {
            // indexPara is the first selected paragraph's position among the text block's
            // paragraphs, and index is the first selected node's position inside that paragraph;
            // both stay 0 if the block has no ParagraphNode children.
            indexPara = paragraphNodes.indexOf(mSelectionNodes.get(0).getParent());
            index = ((ContainerNode) ((ParentRef) mSelectionNodes
                    .get(0).getParent())
                    .getChildren()).indexOf(mSelectionNodes.get(0));
        }
        // delete paragraph nodes
        action = deleteParaAction(container, mSelectionNodes, replaceNodes,
                styleNodeChildList, styleList, isFirstParaSelection,
                isPrePara, isNextPara, index, indexPara);

        if (mInkView != null) {
            // The action does the edit and records it for undo; without a view the branch below
            // repeats the same steps as redo, with no undo.
            mInkView.addAndDoAction(action);
        } else {
            // remove style nodes from paragraph node.
            int paraSize = styleList.size();
            for (int i = 0; i < paraSize; i++) {
                Node2 paraNode = styleList.get(i);
                ContainerNode c = (ContainerNode) ((ParentRef) paraNode)
                        .getChildren();
                c.removeAll(styleNodeChildList.get(i));  				
                // remove empty paragraph node from textblock node.
                if (c.size() == 0) {
                    // The first paragraph of the text block is kept even when
                    // it becomes empty.
                    if (!isFirstParaSelection || i != 0) {
                        container.remove(paraNode);
                    }
                }
            }

            Node2 paraNode = (Node2) styleList.get(0);
            if (!(paraNode instanceof ParagraphNode))
                return true;
            ParagraphNode pPara = (ParagraphNode) paraNode;
            ContainerNode pContainerNode = (ContainerNode) pPara.getChildren();

            // add replace nodes to the first paragraph
            pContainerNode.addAll(replaceNodes);

            // merge the following paragraphs into the first one
            for (int i = 1; i < styleList.size(); i++) {
                Node2 p = (Node2) styleList.get(i);
                if (p instanceof ParagraphNode) {
                    pPara.merge(p);
                    container.remove(p);
                }
            }
         
        }      
        return true;
    }

    /**
     * Only the end node changes; mMoveNodes is not recomputed here, so the highlight uses the
     * range last set by setStartEndNode.
     */
    public void setEndNode(CharNode endNode) {
        mEndNode = endNode;
        if( mStartNode != null) {
            showSelectionStatu();
        }
    }

    public void setOnWordSelectionListener(OnWordSelectionListener listener) {
        mOnWordSelectionListener = listener;
    }

    public void setStartEndNode(CharNode startNode, CharNode endNode) {
        if(startNode == null || endNode == null) {
            return;
        }
        
        // mTextBlockNode must already be set. Nodes missing from the text block's child sequence
        // make the call a no-op, and the range includes endIndex.
        ContainerNode container = (ContainerNode) mTextBlockNode.getChildren();
        int startIndex = container.indexOf(startNode);
        if(startIndex == -1) {
            return;
        }
        
        int endIndex = container.indexOf(endNode);
        if(endIndex == -1) {
            return;
        }
        
        // A start after the end leaves the stored nodes and range unchanged, yet the handles are
        // still hidden and the selection is shown again with the old state.
        if(startIndex <= endIndex) {
            mStartNode = startNode;
            mEndNode = endNode;
            mMoveNodes = container.subSequence(startIndex, endIndex + 1);
        }
        // The old handles are removed before showSelectionStatu adds them again at their new
        // bounds.
        hideSelectionFlag();
        showSelectionStatu();
    }

    /**
     * Only the start node changes; the selection is shown once both ends are known.
     */
    public void setStartNode(CharNode startNode) {
        mStartNode = startNode;
        if( mEndNode != null) {
            showSelectionStatu();
        }
    }
    public void setTextBlockNode(TextBlockNode textBlockNode) {
        mTextBlockNode = textBlockNode;
    }

    /**
     * Marks the selection active before drawing so isIntersectStart and isIntersectEnd answer from
     * now on; the listener is told after the handles and highlight are in place.
     */
    public void showSelectionStatu() {
        mIsSelected = true;
        drawSelectionFlag();
        showTextHeightLight();
        if(mOnWordSelectionListener != null) {
            mOnWordSelectionListener.onSelection();
        }
    }

    /**
     * Callback pair for showSelectionStatu and hideSelectionStatu; only one listener is kept, and
     * setting another replaces it.
     */
    public interface OnWordSelectionListener{
        public void onSelection();
        public void cancleSelection();
    }
}
