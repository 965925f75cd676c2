/*
 * Builds a two-page expression panel inside a given view group. Each page gets an expression grid
 * backed by an Expression, and each indicator, when clicked, calls showPage, which shows its page
 * and hides the other. The panel starts on page 0 and hidden, and callers use show and hide to
 * open and close it.
 */
package com.belnovan.ui.expression;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.belnovan.R;

/**
 * The expression panel: two pages of expressions (layout expression_space, one expression grid in
 * each page) with an indicator for each page; tapping an indicator shows its page.
 */
public class ExpressionGroup {

    private ViewGroup mPanel;
    private View[] mPages = new View[2];
    private View[] mIndicators = new View[2];
    private Expression[] mExpressions = new Expression[2];

    public ExpressionGroup(Activity context, ViewGroup panel, Expression.IExpCallBack callBack) {
        mPanel = panel;
        // Inflating with the panel as root attaches the layout to the panel and returns the panel,
        // so the lookups below search the panel.
        View space = context.getLayoutInflater().inflate(R.layout.expression_space, panel);
        int[] pageIds = { R.id.expression_space1, R.id.expression_space2 };
        int[] indicatorIds = { R.id.expression_indicator0, R.id.expression_indicator1 };
        for (int i = 0; i < 2; i++) {
            // The listener needs a final copy of the loop index.
            final int page = i;
            ViewGroup pageView = (ViewGroup) space.findViewById(pageIds[i]);
            // Inflating into the page returns the page itself, so the grid is looked up inside
            // that page only.
            View grid = context.getLayoutInflater().inflate(R.layout.expression, pageView);
            mExpressions[i] = new Expression(context,
                    (GridView) grid.findViewById(R.id.Expression_GridView), callBack, i);
            mPages[i] = pageView;
            mIndicators[i] = space.findViewById(indicatorIds[i]);
            mIndicators[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(page);
                }
            });
        }
        showPage(0);
        // Page 0 is made ready before the panel is hidden, so the first show always opens on page
        // 0.
        hide();
    }

    private void showPage(int page) {
        for (int i = 0; i < 2; i++) {
            // For page 1, page 0 becomes GONE and its indicator unselected, while page 1 becomes
            // VISIBLE and selected.
            mPages[i].setVisibility(i == page ? View.VISIBLE : View.GONE);
            mIndicators[i].setSelected(i == page);
        }
    }

    public void show() {
        mPanel.setVisibility(View.VISIBLE);
    }

    public void hide() {
        mPanel.setVisibility(View.GONE);
    }
}
