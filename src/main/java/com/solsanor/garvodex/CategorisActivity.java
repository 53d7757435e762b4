/*
 * Lists the app's categories as inflated rows in a LinearLayout, with a search field that narrows
 * them by name. initViews binds the views and listeners and shows every category. The search
 * button and the keyboard action both go through search, which rebuilds the whole list for the
 * typed text. Tapping a row stores that category in LessonesActivity.currentCategory before
 * starting that activity, so the category is handed over through the static field rather than the
 * intent.
 */
package com.solsanor.garvodex;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.home.BaseActivity;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

import com.garvodex.base.model.Category;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.UiUtils;
import com.solsanor.classes.Classes;

import java.util.List;

public class CategorisActivity extends BaseActivity
{

	LinearLayout categoryContainer;
	EditText searchField;
	ImageButton closeButton;
	ImageButton searchButton;

	/**
	 * Static entry point used by both listeners; it only forwards the pattern to showCategories.
	 */
	static void search(CategorisActivity activity, String pattern)
	{
		activity.showCategories(pattern);
	}

	private void showCategories(String pattern)
	{
		// Clears the earlier rows so each search redraws from scratch instead of appending.
		categoryContainer.removeAllViews();
		final LayoutInflater inflater = LayoutInflater.from(this);

		try
		{
			List<Category> categories = Classes.getCategories(false);
			for (Category category : categories)
			{
				// An empty pattern keeps every category. Otherwise the match is a case-sensitive
				// substring test, so "Art" matches "Art History" but "art" does not.
				if (pattern.length() > 0)
				{
					if (!category.getName().contains(pattern))
					{
						continue;
					}
				}

				{
					// Inflated with attachToRoot false and added explicitly only after its image,
					// title and listener are set.
					View categoryItem = inflater.inflate(LayoutIds.category_main_item, categoryContainer, false);
					ImageView pic = (ImageView) categoryItem.findViewById(ResourceIds.categoryImageView);
					TextView title = (TextView) categoryItem.findViewById(ResourceIds.categoryNameTextView);
					pic.setImageResource(category.getPic());
					title.setText(category.getName());
					categoryItem.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							LessonesActivity.currentCategory = category;
							Intent intent = new Intent(view.getContext(), LessonesActivity.class);
							startActivity(intent);
						}
					});
					categoryContainer.addView(categoryItem);
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure, including one while loading categories, is logged under this tag, and
			// the rows added so far stay on screen.
			new FileLogger().logError(ex.getMessage(), "CategorisActivity1", ex);
		}
	}

	private void initViews()
	{
		Classes.appContext = this;
		closeButton = (ImageButton) findViewById(ResourceIds.buttonClose);
		searchButton = (ImageButton) findViewById(ResourceIds.buttonSearch);
		searchField = (EditText) findViewById(ResourceIds.searchEditText);
		categoryContainer = (LinearLayout) findViewById(ResourceIds.categoryContainer);

		closeButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				finish();
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				search(CategorisActivity.this, searchField.getText().toString());
			}
		});

		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
			{
				// Returns true for every editor action, so the action is consumed here.
				search(CategorisActivity.this, searchField.getText().toString());
				return true;
			}
		});

		showCategories("");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.categories_activity);
		initViews();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Classes.appContext = this;
		setupServerStatusView(this, (ImageView) findViewById(ResourceIds.logoImageView));

		final View bottomBar = findViewById(ResourceIds.bottomMaintContainer);
		new UiUtils().applyBottomBarInsets(this, bottomBar, getLlContainer(), getBottomNavHolder());
	}
}
