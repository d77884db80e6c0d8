package io.github.altarel.promotedactions;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A floating main button in the corner of a FrameLayout that opens and closes a set of item
 * buttons. Items show in the order they were added, nearest to the main button first.
 */
public class PromotedActionsLibrary {

    private Context context;
    private FrameLayout frameLayout;
    private ImageButton mainImageButton;
    private final List<ImageButton> promotedActions = new ArrayList<>();
    private boolean isMenuOpened = false;

    public void setup(Context activityContext, FrameLayout layout) {
        context = activityContext;
        frameLayout = layout;
    }

    /** Adds an item button, hidden until the main button opens the set. */
    public ImageButton addItem(Drawable drawable, View.OnClickListener onClickListener) {
        ImageButton button = (ImageButton) LayoutInflater.from(context)
                .inflate(R.layout.promoted_action_button, frameLayout, false);
        button.setImageDrawable(drawable);
        button.setOnClickListener(onClickListener);
        button.setVisibility(View.GONE);
        frameLayout.addView(button);
        promotedActions.add(button);
        return button;
    }

    public ImageButton addMainItem(Drawable drawable, View.OnClickListener onClickListener) {
        mainImageButton = (ImageButton) LayoutInflater.from(context)
                .inflate(R.layout.main_promoted_action_button, frameLayout, false);
        mainImageButton.setImageDrawable(drawable);
        mainImageButton.setOnClickListener(onClickListener);
        frameLayout.addView(mainImageButton);
        return mainImageButton;
    }

    /**
     * Opens the items when they are closed and closes them when open. Mode 1 stacks them in a
     * column above the main button, for tall containers; mode 2 sets them in a row to its left,
     * for short ones.
     */
    public void openClosePromotedActions(int mode) {
        isMenuOpened = !isMenuOpened;
        float step = context.getResources().getDimension(R.dimen.dim78dp);
        for (int i = 0; i < promotedActions.size(); i++) {
            ImageButton button = promotedActions.get(i);
            float offset = isMenuOpened ? -(i + 1) * step : 0;
            button.setTranslationY(mode == 1 ? offset : 0);
            button.setTranslationX(mode == 1 ? 0 : offset);
            button.setVisibility(isMenuOpened ? View.VISIBLE : View.GONE);
        }
        mainImageButton.setRotation(isMenuOpened ? 45 : 0);
    }
}
