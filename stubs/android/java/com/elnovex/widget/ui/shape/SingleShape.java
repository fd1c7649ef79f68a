/*
 * Stands in for the e-ink SDK's single-node selection (the stand-in treats both kinds alike).
 */
package com.elnovex.widget.ui.shape;

import com.elnovex.widget.ui.ShapeUI;

public class SingleShape extends AbstractShape {
    public SingleShape(ShapeUI shapeUI) {
        super(shapeUI);
    }
}
