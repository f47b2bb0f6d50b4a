/*
 * Shows the feedback items of one category as a searchable, paged list: a short "latest" section
 * on the first page, then a popular section in pages of 20, with action rows for paging and for
 * starting a new entry. After a successful load, onDataLoaded sorts the loaded items into the
 * activity's popular and latest lists and attaches the adapter. onRefresh copies those lists into
 * the adapter and re-sets the search text, and that text change runs the adapter's filter. The
 * filter's results go through buildItems into the adapter's entries. The search field's input type
 * switches between TYPE_NULL and TYPE_CLASS_TEXT on touch, back and Done, and is saved per
 * category across restarts.
 */
package com.crittercism;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crittercism.app.Crittercism;

import crittercism.android.ActionItem;
import crittercism.android.ApiException;
import crittercism.android.BaseFeedbackActivity;
import crittercism.android.BaseListAdapter;
import crittercism.android.FeedbackItem;
import crittercism.android.HeaderItem;
import crittercism.android.ListEntry;
import crittercism.android.RoundedDrawable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONObject;

public class NewFeedbackQuestionListActivity extends BaseFeedbackActivity {

	/**
	 * Created in onCreate but attached to the list view only after the first successful load; the
	 * paging listeners in buildItems cast it back to FeedbackListAdapter to reach its filtered
	 * copies.
	 */
	private BaseListAdapter feedbackAdapter = null;
	/**
	 * Assigned only in createLayout, yet onCreate uses it right after super.onCreate, so the
	 * layout must be built by then; it stays invisible until the first filter results are
	 * published.
	 */
	private EditText searchField = null;
	
    /**
     * Holds its own copies of the latest and popular lists. The filter replaces these copies with
     * the matches from the activity's full lists. The paging buttons rebuild from the copies, so
     * paging keeps the current search.
     */
    final class FeedbackListAdapter extends BaseListAdapter implements Filterable {
		private FeedbackFilter filter = null;
		/**
		 * Parallel to previousConstraints: entry k holds the encoded indexes of the items matching
		 * previousConstraints[k], and entry 0 lists every item.
		 */
		private ArrayList<ArrayList<Integer>> indexList = new ArrayList<ArrayList<Integer>>();
		/**
		 * Entry 0 is the empty string, and further entries are prefixes of the search text, in
		 * order of growing length.
		 */
		private ArrayList<String> previousConstraints = new ArrayList<String>();
		private Vector<FeedbackItem> popularItems = new Vector<FeedbackItem>();
		private Vector<FeedbackItem> latestItems = new Vector<FeedbackItem>();
		
		private void logIndexList()
		{
			for (int i = 0; i < this.indexList.size(); i++)
			{
				String indexListString = "indexList[" + i + "]: ";
				ArrayList<Integer> indexListInner = this.indexList.get(i);
				for (int j = 0; j < indexListInner.size(); j++)
				{
					indexListString = indexListString + indexListInner.get(j) + " ";
				}
			}
		}
		
		private void logPreviousConstraints()
		{
			for (int i = 0; i < this.previousConstraints.size(); i++)
			{
				String previousConstraintsString = "previousConstraint[" + i + "]: " + this.previousConstraints.get(i);
			}
		}
		
		// positive indexes point 1-based into the latest items, negative ones into the popular items
		private void rebuildIndexList()
		{
			// Example: 3 latest and 2 popular items give a single entry [1, 2, 3, -1, -2]; zero is
			// never used, so the sign alone tells the two lists apart.
			this.indexList.clear();
			ArrayList<Integer> array = new ArrayList<Integer>();
			for (int i = 1; i <= this.latestItems.size(); i++)
			{
				array.add(i);
			}
			for (int i = -1; i >= this.popularItems.size() * -1; i--)
			{
				array.add(i);
			}
			this.indexList.add(array);
			
			logIndexList();
		}
		
		private void resetConstraints()
		{
			// The empty string stands for the unfiltered entry that rebuildIndexList puts at
			// indexList[0], which keeps the two lists the same length.
			this.previousConstraints.clear();
			this.previousConstraints.add(new String());
			
			logPreviousConstraints();
		}
		
		public FeedbackListAdapter(Context context, Vector<ListEntry> entries)
		{
			super(context, entries);
			// Copies the activity's lists, so clearing or replacing the copies leaves the activity's
			// lists intact.
			setLatestItems(NewFeedbackQuestionListActivity.this.latestItems);
			setPopularItems(NewFeedbackQuestionListActivity.this.popularItems);
			rebuildIndexList();
			resetConstraints();
		}
		
		public final Vector<FeedbackItem> getPopularItems() {
			return popularItems;
		}

		/**
		 * Clearing before replacing empties the old vector in place, so any caller still holding a
		 * reference from getPopularItems sees it empty.
		 */
		public final void setPopularItems(Vector<FeedbackItem> popularItems) {
			this.popularItems.clear();
			this.popularItems = new Vector<FeedbackItem>(popularItems);
		}
		
		public final Vector<FeedbackItem> getLatestItems() {
			return latestItems;
		}

		public final void setLatestItems(Vector<FeedbackItem> latestItems) {
			this.latestItems.clear();
			this.latestItems = new Vector<FeedbackItem>(latestItems);
		}
		
		final class FeedbackFilter extends Filter
		{	
			@Override
		    public final FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// With a null constraint, values stay null and publishResults rebuilds from the
				// copies it already has.
				if(constraint != null) {
					// This runs off the UI thread, so the matches go into new vectors, which
					// publishResults hands to the adapter on the UI thread.
					Vector<FeedbackItem> latestItems = new Vector<FeedbackItem>();
					Vector<FeedbackItem> popularItems = new Vector<FeedbackItem>();
					for(FeedbackItem item : NewFeedbackQuestionListActivity.this.latestItems) {
						// Matching is a case-sensitive substring test, so an empty constraint
						// matches every item and keeps the sorted order of the source lists.
						if(item.getSearchableText().contains(constraint)) {
							latestItems.add(item);
						}
					}
					for(FeedbackItem item : NewFeedbackQuestionListActivity.this.popularItems) {
						if(item.getSearchableText().contains(constraint)) {
							popularItems.add(item);
						}
					}
					results.values = new Object[] { latestItems, popularItems };
				}
		        return results;
		    }

			@SuppressWarnings("unchecked")
			@Override
		    public final void publishResults(CharSequence constraint, FilterResults results) {
				// The Object[] order, latest then popular, must match the order built in
				// performFiltering.
				if (results.values != null) {
					FeedbackListAdapter.this.latestItems = (Vector<FeedbackItem>) ((Object[]) results.values)[0];
					FeedbackListAdapter.this.popularItems = (Vector<FeedbackItem>) ((Object[]) results.values)[1];
				}
				// buildItems may also clamp the activity's page, for example when a narrower
				// search leaves fewer popular pages than the current one.
				Vector<ListEntry> paginatedViewData = buildItems(FeedbackListAdapter.this.latestItems, FeedbackListAdapter.this.popularItems);	

				String paginatedViewDataString = "performFiltering: paginatedViewData size: " + Integer.toString(paginatedViewData.size());
				String latestItemsString = "performFiltering: latestFeedbackResultsVector size: " + Integer.toString(FeedbackListAdapter.this.latestItems.size());
				String popularItemsString = "performFiltering: popularFeedbackResultsVector size: " + Integer.toString(FeedbackListAdapter.this.popularItems.size());

				// Entries are cleared and notified before the new set is installed, so the list
				// view never draws rows from both sets.
				FeedbackListAdapter.this.clearEntries();
				notifyDataSetChanged();
		        FeedbackListAdapter.this.setEntries(paginatedViewData);
				notifyDataSetChanged();
				
				for (int i = 0; i < FeedbackListAdapter.this.entries.size(); i++) {
					if (FeedbackListAdapter.this.entries.get(i).getType() == ListEntry.EntryType.FEEDBACK_ITEM) {
						ListEntry item = FeedbackListAdapter.this.entries.get(i);
					}
				}
					
				final ProgressBar progressBar = (ProgressBar)findViewById(48);
				if (progressBar != null) progressBar.setVisibility(View.GONE);
					
				// The first published result reveals the search field and list view, which start
				// hidden until data is ready.
				if (NewFeedbackQuestionListActivity.this.searchField.getVisibility() == View.INVISIBLE) {
					NewFeedbackQuestionListActivity.this.searchField.setVisibility(View.VISIBLE); 
					final ListView listView = (ListView)findViewById(41);
					listView.setVisibility(View.VISIBLE);
				}
		    }
			
		}
		
		/**
		 * Records, for each proper prefix of the current search text, which items match it. For
		 * "abc", indexList gains entries for "a" and "ab", and the full text itself is not stored.
		 * It does not touch the displayed entries; the filter does that.
		 */
		public final void applyFilterConstraint()
		{
			String constraint = getSearchText();
		
			this.rebuildIndexList();
			this.resetConstraints();
			
			if (constraint.length() > 0)
			{
				for (int i = 1; i <= constraint.length() - 1; i++)
				{
					String constraintSub = constraint.substring(0, i);
					ArrayList<Integer> indexes = new ArrayList<Integer>();
					for (int j = 0; j < NewFeedbackQuestionListActivity.this.latestItems.size(); j++)
					{
						FeedbackItem feedbackItem = NewFeedbackQuestionListActivity.this.latestItems.get(j);
						if (feedbackItem.getSearchableText().contains(constraintSub))
						{
							// Latest item at position j is stored as j + 1, so position 0 becomes
							// 1.
							indexes.add(j + 1);
						}
					}
					for (int j = 0; j < NewFeedbackQuestionListActivity.this.popularItems.size(); j++)
					{
						FeedbackItem feedbackItem = NewFeedbackQuestionListActivity.this.popularItems.get(j);
						if (feedbackItem.getSearchableText().contains(constraintSub))
						{
							// Popular item at position j is stored as -(j + 1), so position 0
							// becomes -1, matching rebuildIndexList.
							indexes.add((j * -1) - 1);
						}
					}
					
					previousConstraints.add(constraintSub);
					indexList.add(indexes);
				}
			}
			
			logIndexList();
			logPreviousConstraints();
		}

		@Override
		public final Filter getFilter() {
	        // One filter per adapter; Filter.filter runs asynchronously, so publishResults may
	        // arrive after further typing.
	        if (this.filter == null) { 
	        	this.filter = this.new FeedbackFilter(); 
	        } 
	        return this.filter;
		}
		
    }
    
    /**
     * Builds the rows for the current page from the given lists, which are the adapter's filtered
     * copies. It can change this.page and reads category to choose wording. Each call creates new
     * header, action and placeholder items.
     */
    protected final Vector<ListEntry> buildItems(Vector<FeedbackItem> latestItems, Vector<FeedbackItem> popularItems) {
    	Vector<ListEntry> items = new Vector<ListEntry>();
    	
		// if the current page starts at or past the end of the popular items,
		// reset the page count to the number of 20-item pages required
		if ((this.page - 1) * 20 >= popularItems.size())
		{
			if (popularItems.size() > 0)
			{
				// Example: 45 popular items on page 4: (4-1)*20 = 60 >= 45, so page becomes
				// ceil(45/20) = 3; with no popular items it becomes 1.
				this.page = (int)Math.ceil(popularItems.size() / (double)20);
			}
			else
			{
				this.page = 1;
			}
		}
		
		// Only the first page shows the latest section, holding at most two items or one blank
		// FeedbackItem.
		if (this.page == 1)
		{
			// Add the "Latest Questions/Ideas" header
			items.add(new HeaderItem(this.category.equals("question") ? "Latest Questions" : "Latest Ideas"));
			
			// add the latest two items or an empty item if there are none
			if (latestItems.size() > 0)
			{
				for (int i = 0; i < Math.min(latestItems.size(), 2); i++)
				{
					items.add(latestItems.get(i));
				}
			}
			else
			{
				items.add(new FeedbackItem());
			}
		}
		
		// add the "Frequently Asked Questions" or "Most Popular Ideas" header
		items.add(new HeaderItem(this.category.equals("question") ? "Frequently Asked Questions" : "Most Popular Ideas"));
		
		if (popularItems.size() > 0)
		{
	    	// add 20 items for the given page, or add an empty item
			for (int i = (this.page - 1) * 20; (i < Math.min(popularItems.size(), this.page * 20)); i++)
			{
				// Example: page 3 of 45 items adds positions 40 to 44, five rows.
				items.add(popularItems.get(i));
			}
		}
		else
		{
			items.add(new FeedbackItem());
		}
		
		// create a "Viewing 1-20 of X questions/ideas" summary	
		String footer = new String();
		if (popularItems.isEmpty())
		{
			// With no matches the footer reads "Viewing 0 questions." because the plural branch
			// below also covers zero.
			footer = "Viewing 0";
		}
		else
		{
			// Example: page 2 of 45 gives "Viewing 21-40 of 45", then " questions." is appended.
			footer = "Viewing " + Integer.toString((this.page - 1) * 20 + 1) + "-" + Integer.toString(Math.min(popularItems.size(), this.page * 20)) + " of " + Integer.toString(popularItems.size());
		}
		if (popularItems.size() != 1) 
		{
			footer += this.category.equals("question") ? " questions." : " ideas.";
		}
		else
		{
			footer += this.category.equals("question") ? " question." : " idea.";
		}
		
		// add the summary to the feedback item list
		items.add(new HeaderItem(footer));
	
		// add the "go back 20" button if the current page == 2 or more
		if (this.page > 1)
		{
			ActionItem actionGoBackTwentyFeedbackItems = new ActionItem(this.category.equals("question") ? "Show Previous 20 Questions" : "Show Previous 20 Ideas");
			// Rebuilds from the adapter's copies rather than the activity's lists, so the current
			// search survives paging.
			actionGoBackTwentyFeedbackItems.listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {  
					setPage(getPage() - 1);
					Vector<FeedbackItem> latestItems = ((FeedbackListAdapter)feedbackAdapter).getLatestItems();
					Vector<FeedbackItem> popularItems = ((FeedbackListAdapter)feedbackAdapter).getPopularItems();
					
					Vector<ListEntry> items = buildItems(latestItems, popularItems);
			    	
			    	feedbackAdapter.clearEntries();
			    	feedbackAdapter.notifyDataSetChanged();
			    	feedbackAdapter.setEntries(items);
			    	feedbackAdapter.notifyDataSetChanged();
				}
			};
			items.add(actionGoBackTwentyFeedbackItems);
		}
		
		// add the "Show next 20" or "Show next X" button
		if (this.page * 20 < popularItems.size())
		{
			ActionItem actionAdvanceTwentyFeedbackItems = new ActionItem();
			actionAdvanceTwentyFeedbackItems.listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {  
					setPage(getPage() + 1);
					Vector<FeedbackItem> latestItems = ((FeedbackListAdapter)feedbackAdapter).getLatestItems();
					Vector<FeedbackItem> popularItems = ((FeedbackListAdapter)feedbackAdapter).getPopularItems();
					
					Vector<ListEntry> items = buildItems(latestItems, popularItems);
			    	
			    	feedbackAdapter.clearEntries();
			    	feedbackAdapter.notifyDataSetChanged();
			    	feedbackAdapter.setEntries(items);
			    	feedbackAdapter.notifyDataSetChanged();
				}
			};
			String advanceTwentyFeedbackItemsText = "";
			// More than 20 left after this page gets a "Next 20" label, otherwise the exact count.
			// For 45 items on page 2, 45 - 40 = 5 gives "Show Final 5 Questions", and exactly 1
			// left gives "Show Final Question".
			if (popularItems.size() - (this.page * 20) > 20)
			{
				advanceTwentyFeedbackItemsText = this.category.equals("question") ? "Show Next 20 Questions" : "Show Next 20 Ideas";
			}
			else
			{
				int numLastItems = popularItems.size() - (this.page * 20);
				if (numLastItems > 1)
				{
					advanceTwentyFeedbackItemsText = "Show Final " + Integer.toString(numLastItems);
					advanceTwentyFeedbackItemsText += this.category.equals("question") ? " Questions" : " Ideas";
				}
				else
				{
					advanceTwentyFeedbackItemsText = this.category.equals("question") ? "Show Final Question" : "Show Final Idea";
				}
			}
			actionAdvanceTwentyFeedbackItems.label = advanceTwentyFeedbackItemsText;
			items.add(actionAdvanceTwentyFeedbackItems);
		}
		
		// add the "ask a new question" action
		ActionItem actionAskNewQuestion = new ActionItem(this.category.equals("question") ? "Ask a New Question" : "Pitch a New Idea");
		actionAskNewQuestion.listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {  
				// needsRefresh is what onDataLoaded passes to onRefresh as its reset flag; setting
				// it here asks for the search and page to be cleared on the next refresh.
				needsRefresh = true;
				Intent intent = new Intent(NewFeedbackQuestionListActivity.this, NewFeedbackCreateActivity.class);
				intent.putExtra("category", category);
				// Request code 1 is shared with the item details screen opened from the list click
				// handler.
				startActivityForResult(intent, 1);
			}
		};
		items.add(actionAskNewQuestion);
		
		// add a small header as a space separator as the last list item
		items.add(new HeaderItem(""));
    	
    	return items;
    }
    
    @Override
    protected final View createLayout() {
        final RelativeLayout containerLayout = new RelativeLayout(this);
        // The bar is full width and 70dip high, converted to pixels through
        // Crittercism.dipToPixels.
        final RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, Crittercism.getInstance().dipToPixels(70));
        containerLayout.setId(1);
        containerLayout.setLayoutParams(containerParams);
        
        final RelativeLayout centeredLayout = new RelativeLayout(this);
        final RelativeLayout.LayoutParams centeredParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        centeredParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        centeredLayout.setLayoutParams(centeredParams);
        
        //EditText
        this.searchField = new SearchEditText();
        // Width is the screen width less 30dip, so the field leaves a margin inside the full-width
        // bar.
        this.searchField.setLayoutParams(new ViewGroup.LayoutParams( getResources().getDisplayMetrics().widthPixels - Crittercism.getInstance().dipToPixels(30),
        			ViewGroup.LayoutParams.WRAP_CONTENT));
        float rounded = Crittercism.getInstance().dipToPixels(5);
        // All eight corner radii are 5dip, which rounds the four corners equally.
        RoundedDrawable background = new RoundedDrawable(
	        new RoundRectShape(new float[] { rounded, rounded, rounded, rounded, rounded, rounded, rounded, rounded}, null, null));
        background.getPaint().setColor(Color.WHITE);
        background.getShaderPaint().setShader(new LinearGradient(0, 0, this.searchField.getWidth(), 50, new int[] { -16737844, -16737844 },
        																new float[] { 0, (float) .8 }, Shader.TileMode.REPEAT));
        this.searchField.setBackgroundDrawable(background);
        this.searchField.setHint("Search");
        // Hidden until publishResults first delivers data.
        this.searchField.setVisibility(View.INVISIBLE);
               
        
        centeredLayout.addView(this.searchField);
        containerLayout.addView(centeredLayout);
        
        return containerLayout;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
    	// Made with an empty entry list; its lists are copied from the activity now and replaced
    	// in onRefresh.
    	this.feedbackAdapter = this.new FeedbackListAdapter(this, new Vector<ListEntry>());
    	
    	// initialize the search text box input type
		int inputType = 0;
    	// Restores the input type saved by onSaveInstanceState under the same category key; 0,
    	// used on a fresh start, is TYPE_NULL, so no keyboard opens until the field is touched.
    	if (savedInstanceState != null)
        {
        	inputType = savedInstanceState.getInt("com.crittercism.prefs.editText_" + this.category, 0);
        	savedInstanceState.clear();
        }
        this.searchField.setInputType(inputType);
    }
    
    @Override
    protected final void onDataLoaded(Vector<FeedbackItem> feedbackVector, Exception caught) {
		String feedbackVectorString = "feedbackVector size = " + Integer.toString(feedbackVector.size());
    	
    	// Clears the finished load task before either branch runs.
    	this.loadTask = null;
        if (caught == null) {			
            // Appends rather than replaces, so each successful load adds to the items already held
            // before both sorted lists are rebuilt.
            this.feedbackItems.addAll(feedbackVector);
            
            this.popularItems = sortByPopularity(this.feedbackItems);
            this.latestItems = sortByLatest(this.feedbackItems);

    		String popularItemsString = "feedbackItemsByPopularity size = " + Integer.toString(this.popularItems.size());
    		String latestItemsString = "feedbackItemsByLatest size = " + Integer.toString(this.latestItems.size());

            final ListView listView = (ListView)findViewById(41);
			// The adapter is attached only after a successful load, not in onCreate.
			listView.setAdapter(this.feedbackAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View v, int position, long rowId) {
					// Rows carry their ListEntry as the view tag; header and action rows fall
					// through the type check and are ignored here.
					ListEntry entry = (ListEntry)v.getTag();
					if(entry.getType() == ListEntry.EntryType.FEEDBACK_ITEM) {
						// Clearing needsRefresh means the later refresh keeps the current search
						// text and page.
						needsRefresh = false;
						FeedbackItem item = (FeedbackItem)v.getTag();
						// Items with an empty id are not opened.
						if(item.getId().equals(""))
						{
							return;
						}
			            Intent intent = new Intent(NewFeedbackQuestionListActivity.this, NewFeedbackItemDetailsActivity.class);
			            intent.putExtra("feedbackitem", item);
			            String id = item.getId();
			            JSONObject currentFeedbackData = new JSONObject();

			            // pass the user's vote and flag state for this item to the details screen
			            int index = findItemIndex(id);
			            // Only copies the vote and flag values when the stored entry's feedbackId
			            // matches; otherwise, or on any JSON error, the details screen gets "{}".
			            if(votedItems.size() > 0) {
				            JSONObject userData = votedItems.get(index);
				            try {
				            if(userData.getString("feedbackId").equals(id)) {
								currentFeedbackData.put("votedUp", userData.getInt("votedUp"));
					            currentFeedbackData.put("itemFlagged", userData.getInt("itemFlagged"));
				            }
				            } catch(Exception e) {
				            	
				            }
			            }
			            intent.putExtra("userInfo", currentFeedbackData.toString());
			            // Kept so the returned result can be tied back to this item.
			            pendingItem = item;
			            startActivityForResult(intent, 1);
					}
				}
			});
			

			// Registered after each successful load, so every such load adds another watcher and
			// another pair of editor and touch listeners.
			searchField.addTextChangedListener(new TextWatcher() {

				public void  afterTextChanged(Editable s)
				{
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
					String charSequenceString = "EditText: beforeTextChanged char sequence: " + s.toString();
				}
				
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					String charSequenceString = "EditText: onTextChanged char sequence: " + s.toString();
					
					// The text is stored before filtering so that onRefresh and
					// applyFilterConstraint read the same value the filter uses.
					setSearchText(s.toString());
					
					((FeedbackListAdapter)feedbackAdapter).getFilter().filter(s);
				}
			});

			searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)	{
					
					String charSequenceString = "keyCode= " + Integer.toString(actionId);
					if(event != null)
					{
						String charSequenceStringEvent = "event = " + Integer.toString(event.getAction());
					}
					
					// Done drops the field back to TYPE_NULL, matching the back-key handling in
					// SearchEditText.
					if (actionId == EditorInfo.IME_ACTION_DONE)
					{
						searchField.setInputType(EditorInfo.TYPE_NULL);
					}
					// Returning false leaves the editor action to the default handling as well.
					return false;
				}
			});
			
			String constraint = getSearchText();
			String constraintString = "this.constraint = " + constraint;

			searchField.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// A touch enables text input first, then passes the event to the field itself;
					// returning true stops further handling of the same event.
					searchField.setInputType(EditorInfo.TYPE_CLASS_TEXT);
					searchField.onTouchEvent(event);
					return true;
				}
			});	
			
			searchField.setSingleLine(true);						
			searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
			
			// This is the step that first fills the list: onRefresh calls setText, the watcher
			// runs the filter, and publishResults builds the page.
			this.onRefresh(this.needsRefresh);
        } else {
    		// The error is reported on a new thread; API and IO failures send message 2, all
    		// others message 5.
    		new Thread(new ErrorLogTask(caught)).start();
    		if (caught instanceof ApiException || caught instanceof IOException) {
    	        this.handler.sendEmptyMessage(2);
    		} else {
    	        this.handler.sendEmptyMessage(5);
    		}
        }
    }
    
    @Override
    protected final void onRefresh(boolean reset) {
    	
    	// A reset empties the stored search text and returns to page 1 before the lists are
    	// copied.
    	if (reset) {
    		setSearchText("");
    		this.page = 1;
    		this.needsRefresh = false;
    	}
    	
    	((FeedbackListAdapter)this.feedbackAdapter).setLatestItems(this.latestItems);
    	((FeedbackListAdapter)this.feedbackAdapter).setPopularItems(this.popularItems);
    	
    	((FeedbackListAdapter)this.feedbackAdapter).applyFilterConstraint();
    	
    	// Setting the text fires onTextChanged, which runs the filter and redraws the list;
    	// without it the new lists would not be shown.
    	searchField.setText(getSearchText());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		String charSequenceString = "keyCode = " + Integer.toString(keyCode);
		String charSequenceStringEvent = "event = " + Integer.toString(event.getAction());
    	
    	switch(keyCode) {
    	case KeyEvent.KEYCODE_BACK:
    	{
    		// Marks the result as OK before the default back handling ends the activity.
    		setResult(RESULT_OK);
    		break;
    	}
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Iterator<String> iterator = outState.keySet().iterator();
        while (iterator.hasNext()) {
        	String key = iterator.next();
        	if (outState.get(key) instanceof String) {
        		String output = "outstate[" + key + "]: " + outState.getString(key);
        	} else if (outState.get(key) instanceof Boolean) {
        		String output = "outstate[" + key + "]: ";
        		output += outState.getBoolean(key) ? "true" : "false";
        	}
        	else if(outState.get(key) instanceof Integer) {
        		String output = "outstate[" + key + "]: " + Integer.toString(outState.getInt(key));
        	}
        }
        // Stored under a key that includes the category, the same key onCreate reads, so each
        // category keeps its own setting.
        int inputType = this.searchField.getInputType();
		outState.putInt("com.crittercism.prefs.editText_" + this.category, inputType);
    }

    final class SearchEditText extends EditText
    {
        public SearchEditText()
        {
            super(NewFeedbackQuestionListActivity.this);
        }

        @Override
        public final boolean onKeyPreIme(int keyCode, KeyEvent event)
        {
		String charSequenceString = "keyCode = " + Integer.toString(keyCode);
		String charSequenceStringEvent = "event = " + Integer.toString(event.getAction());
        	
    		// Back on key down while typing switches the field to TYPE_NULL; calling super
    		// afterwards keeps the normal back handling.
    		if (keyCode == KeyEvent.KEYCODE_BACK  && event.getAction() == KeyEvent.ACTION_DOWN)
    		{
    			if(getInputType() == EditorInfo.TYPE_CLASS_TEXT)
    			{
	    			setInputType(EditorInfo.TYPE_NULL);
    			}
    		}
    		return super.onKeyPreIme(keyCode, event);
        }
    }
	
	@Override
    protected void onStart() {
        super.onStart();
        // instance refers to this activity only while it is started, and onStop clears it before
        // the superclass runs.
        instance = this;
    }

    @Override
    protected void onStop() {
        instance = null;
        super.onStop();
    }  

}
