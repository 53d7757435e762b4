/*
 * Pairs a Category with a list of Android Views. Both start non-null, as a fresh Category and an
 * empty ArrayList, but the setters accept null.
 */
package com.solsanor.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class Home {

    private Category category = new Category();
    private List<View> views = new ArrayList<>();

    public Category getCategory() {
        return category;
    }

    public List<View> getViews() {
        return views;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setViews(List<View> views) {
        this.views = views;
    }
}
