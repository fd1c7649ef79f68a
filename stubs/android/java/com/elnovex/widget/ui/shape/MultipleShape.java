/*
 * Stands in for the e-ink SDK's multiple-node selection (the stand-in treats both kinds alike).
 */
package com.elnovex.widget.ui.shape;

import com.elnovex.widget.ui.ShapeUI;

public class MultipleShape extends AbstractShape {
    public MultipleShape(ShapeUI shapeUI) {
        super(shapeUI);
    }
}
