package com.crittercism;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Spinner;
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
import java.util.Vector;

import org.json.JSONObject;

/**
 * The Activity class that handles displaying a list of recent and common
 * feedback items. Contains dropdown menu for filter feedback items by type.
 */
public class NewFeedbackIssueListActivity extends BaseFeedbackActivity {

  private BaseListAdapter listAdapter = null;
  private Spinner issueTypeSpinner = null;
  private Crittercism sdk = Crittercism.getInstance();

  /**
   * Method called when this Activity object is first created. Creates the
   * adapter for the issue list.
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set adapter
    listAdapter = new IssueListAdapter(NewFeedbackIssueListActivity.this, new Vector<ListEntry>());
  }

  /**
   * Method called when the user presses a key on the phone. Used to handle the
   * back button.
   * 
   * @param keyCode
   *          The code for the key that was pressed.
   * @param event
   *          The full information about the key press.
   * @return True if this method handled the input, false if the input should be
   *         handled by a higher level.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Detect the back button
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // RESULT_OK is set for the caller before the default back handling runs.
      setResult(Activity.RESULT_OK);
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Method used to send results back to calling Activity.
   * 
   * @param requestCode
   *          Put back without change. Used by calling component to identify
   *          this component.
   * @param resultCode
   *          Normal (-1) or Cancelled (0)
   * @param data
   *          Return data.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode,
      final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // currentActivity points to this activity only between onStart and onStop.
    currentActivity = this;
  }

  @Override
  protected void onStop() {
    currentActivity = null;
    super.onStop();
  }

  /**
   * Creates the view of sub-nodes which contain the filter selection spinner
   * and its label.
   * 
   * @return Layout object containing sub-nodes for view and spinner.
   */
  @Override
  protected final View createHeaderView() {
    final String logMsg1 = "HASH = " + this.hashCode() + ":  "
        + "NewFeedbackIssueListActivity$generateHeader() called.";
    // Create filter typed label
    LinearLayout viewLayout = new LinearLayout(this);
    viewLayout.setId(1);
    viewLayout.setOrientation(LinearLayout.VERTICAL);
    final LayoutParams viewLayoutParams = new LayoutParams(
        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    viewLayout.setLayoutParams(viewLayoutParams);
    viewLayout.setPadding(0, 0, 0, sdk.scale(5));

    final TextView filterLabel = new TextView(this);
    LayoutParams filterLabelParams;
    // The spinner's BELOW rule refers to id 40, so change both together.
    filterLabel.setId(40);
    filterLabel.setText("Filter by Issue Type:");
    filterLabel.setTextColor(Color.BLACK);
    filterLabel.setGravity(Gravity.CENTER);
    if (Crittercism.isSmallScreen()) {
      filterLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, sdk.scale(15));
      filterLabelParams = new LayoutParams(LayoutParams.FILL_PARENT, sdk.scale(25));
    } else {
      filterLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, sdk.scale(20));
      filterLabelParams = new LayoutParams(LayoutParams.FILL_PARENT, sdk.scale(50));
    }
    filterLabel.setLayoutParams(filterLabelParams);

    // Categories in dropdown menu for Issue Type filter
    issueTypeSpinner = new Spinner(this);
    issueTypeSpinner.setBackgroundResource(android.R.drawable.btn_default);
    if (Crittercism.isSmallScreen()) {
      final String logMsg2 = "this.c.scale(30) = " + sdk.scale(30);
      // The width is the screen width less scale(30), which leaves scale(15) on each side once
      // centered.
      LayoutParams issueTypeSpinnerParams = new LayoutParams(
          getResources().getDisplayMetrics().widthPixels - sdk.scale(30),
          RelativeLayout.LayoutParams.WRAP_CONTENT);
      issueTypeSpinnerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
      issueTypeSpinnerParams.addRule(RelativeLayout.BELOW, 40);
      issueTypeSpinner.setLayoutParams(issueTypeSpinnerParams);
      // Rounded-rectangular buttons for small screens
      float[] defaultRectDimensions = new float[] { sdk.scale(10), sdk.scale(10),
          sdk.scale(10), sdk.scale(10), sdk.scale(10), sdk.scale(10), sdk.scale(10), sdk.scale(10) };
      RoundedDrawable defaultDrawable;
      defaultDrawable = new RoundedDrawable(new RoundRectShape(
          defaultRectDimensions, null, null));
      defaultDrawable
          .getPaint()
          .setShader(
              new LinearGradient(0, 0, issueTypeSpinner.getWidth(),
                  sdk.scale(100), new int[] { 0xFFE6E6E6, Color.BLACK },
                  new float[] { 0, 0.1f }, Shader.TileMode.REPEAT));
      Paint defaultPaint = defaultDrawable.getSecondaryPaint();
      
      // This uses the same pattern with a period of scale(50).
      defaultPaint.setShader(new LinearGradient(0, 0,
          issueTypeSpinner.getWidth(), sdk.scale(50), new int[] { 0xFF999999,
              Color.BLACK }, new float[] { 0, 0.1f }, Shader.TileMode.REPEAT));

      // Use the rounded drawable as the spinner background
      issueTypeSpinner.setBackgroundDrawable(defaultDrawable);
    } else {
      // Place label and spinner and center them on their line
      LayoutParams issueTypeSpinnerParams = new LayoutParams(
          getResources().getDisplayMetrics().widthPixels - sdk.scale(30),
          RelativeLayout.LayoutParams.WRAP_CONTENT);
      issueTypeSpinnerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
      issueTypeSpinnerParams.addRule(RelativeLayout.BELOW, 40);
      issueTypeSpinner.setLayoutParams(issueTypeSpinnerParams);

      // Rounded-rectangular buttons for big screens
      float[] defaultRectDimensions = new float[] { sdk.scale(20), sdk.scale(20),
          sdk.scale(20), sdk.scale(20), sdk.scale(20), sdk.scale(20), sdk.scale(20), sdk.scale(20) };
      RoundedDrawable defaultDrawable;
      defaultDrawable = new RoundedDrawable(new RoundRectShape(
          defaultRectDimensions, null, null));
      defaultDrawable
          .getPaint()
          .setShader(
              new LinearGradient(0, 0, issueTypeSpinner.getWidth(),
                  sdk.scale(100), new int[] { 0xFFE6E6E6, Color.BLACK },
                  new float[] { 0, 0.1f }, Shader.TileMode.REPEAT));
      Paint defaultPaint = defaultDrawable.getSecondaryPaint();

      defaultPaint.setShader(new LinearGradient(0, 0,
          issueTypeSpinner.getWidth(), sdk.scale(50), new int[] { 0xFF999999,
              Color.BLACK }, new float[] { 0, 0.1f }, Shader.TileMode.REPEAT));

      // Use the rounded drawable as the spinner background
      issueTypeSpinner.setBackgroundDrawable(defaultDrawable);
    }

    issueTypeSpinner.setPrompt("Filter By Issue Type");
    // The spinner stays hidden until the first filter result is published, which also shows the
    // list.
    issueTypeSpinner.setVisibility(View.INVISIBLE);

    final RelativeLayout filterRowOne = new RelativeLayout(this);
    filterRowOne.addView(filterLabel);
    filterRowOne.addView(issueTypeSpinner);

    viewLayout.addView(filterRowOne);
    return viewLayout;
  }

  /**
   * Handles the result of loading the feedback items. On success the items
   * are stored, the list and the issue type filter are set up and the list is
   * rebuilt. On failure the error is logged on a separate thread and the
   * handler is signalled.
   */
  @Override
  protected final void onDataLoaded(final Vector response, Exception error) {
    final String logMsg1 = "HASH = " + this.hashCode() + ":  "
        + "NewFeedbackIssueListActivity$generateFeedbackItems() called.";
    loadTask = null;
    if (error == null) {
      feedbackItems.addAll(response);
      commonItems = filterCommonItems(feedbackItems);
      latestItems = filterLatestItems(feedbackItems);
      final ListView feedbackListView = (ListView) findViewById(41);
      // Set adapter
      feedbackListView.setAdapter(listAdapter);
      feedbackListView
          .setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * This method gets called whenever there's a new click on an item
             * in the list. If the item is a feedback item, it opens its
             * details.
             * 
             * @param adapterView
             *          The adapter view used for the on-screen list.
             * @param v
             *          The specific view that was clicked on. Its tag holds the
             *          list entry.
             * @param position
             *          The location of this view inside the list.
             * @param id
             *          The unique ID number of this list item.
             */
            @Override
            public void onItemClick(AdapterView adapterView, View v, int position, long id) {
              // The tag holds the ListEntry. Only feedback items open details, and the cast below
              // relies on this check.
              if (((ListEntry) v.getTag()).getType() == ListEntry.EntryType.FEEDBACK_ITEM) {
                NewFeedbackIssueListActivity.this.reportingNewIssue = false;
                final FeedbackItem feedbackItem = (FeedbackItem) v.getTag();
                // An entry with an empty feedback id opens nothing.
                if (feedbackItem.getFeedbackId().equals("")) {
                  return;
                }

                final Intent i = new Intent(NewFeedbackIssueListActivity.this,
                    NewFeedbackItemDetailsActivity.class);
                i.putExtra("feedbackitem", feedbackItem);
                final String currentFeedbackId = feedbackItem.getFeedbackId();
                final JSONObject currentFeedbackData = new JSONObject();
                // The id is checked again below before any values are copied. A missing key or a
                // mismatch leaves currentFeedbackData empty, so "{}" is passed.
                if (userInfoList.size() > 0) {
                  final int index = findUserInfoIndex(currentFeedbackId);
                  final JSONObject userData = userInfoList.get(index);
                  try {
                    if (userData.getString("feedbackId").equals(
                        currentFeedbackId)) {
                      currentFeedbackData.put("votedUp",
                          userData.getInt("votedUp"));
                      currentFeedbackData.put("itemFlagged",
                          userData.getInt("itemFlagged"));
                    }
                  } catch (Exception e) {
                  }
                }
                i.putExtra("userInfo", currentFeedbackData.toString());
                selectedItem = feedbackItem;
                // The report action uses request code 1 too, so results from both screens arrive
                // with the same code.
                startActivityForResult(i, 1);
              }
            }
          });

      // Build spinner values for Issue Type filter and attach listener
      final ArrayList<String> filterTypes = new ArrayList<String>();
      filterTypes.add("Show All Issues");
      filterTypes.add("App is Crashing");
      filterTypes.add("App is Slow");
      filterTypes.add("App Freezes");
      filterTypes.add("Other");
      final IssueTypeAdapter issueTypeAdapter = new IssueTypeAdapter(filterTypes);
      issueTypeSpinner.setAdapter(issueTypeAdapter);
      issueTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
        /**
         * This method gets called when the selected item for the spinner
         * changes. It passes along a view tag string to the setCategory()
         * method and filters the list by it.
         * 
         * @param v
         *          The view that was selected in the spinner. In this case it
         *          was a TextView, and its tag is set to the value of the type
         *          of issue that was selected.
         */
        @Override
        public void onItemSelected(AdapterView adView, View v, int position,
            long id) {
          // The tag is the category key set by IssueTypeAdapter, not the label. The order of the
          // labels in filterTypes, the label-to-tag mapping in the adapter and the
          // category-to-position mapping in refreshList must all agree.
          final String viewTagString = (String) (v != null ? v : issueTypeAdapter.getView(position, null, adView)).getTag();
          setCategory(viewTagString);
          final String logMsg1 = "viewTagString = " + getCategory();
          ((IssueListAdapter) listAdapter).getFilter().filter(getCategory());
        }

        @Override
        public void onNothingSelected(AdapterView adapterView) {
        }
      });
      // Default to showing all issues
      if (getCategory().equals(new String())) {
        setCategory("all");
      }
      // Rebuild the list contents
      refreshList(reportingNewIssue);
    } else {
      // Logging runs on its own thread, away from the UI thread.
      Thread logThread = new Thread(new ErrorLogTask(error));
      logThread.start();
      // API and I/O failures send message 2, and all other errors send 5.
      if (error instanceof ApiException || error instanceof IOException) {
        handler.sendEmptyMessage(2);
      } else {
        handler.sendEmptyMessage(5);
      }
    }
  }

  /**
   * Rebuilds the list from the latest and common items. When resetFilter is
   * set, goes back to the first page and shows all issues; otherwise selects
   * the current category in the spinner and applies it as filter again.
   * 
   * @param resetFilter
   *          Whether to go back to the first page with all issues shown.
   */
  @Override
  protected final void refreshList(final boolean resetFilter) {
    // The unfiltered lists go into the adapter first. The page buttons rebuild from the adapter's
    // copies, which the filter later replaces with filtered ones.
    Vector newItems = new Vector();
    ((IssueListAdapter) listAdapter).setAllItems(latestItems);
    ((IssueListAdapter) listAdapter).setFilteredItems(commonItems);
    int selection = 1;
    // The reset path goes back to page 1 with "all" and does not run the filter. The adapter
    // receives the full lists directly.
    if (resetFilter) {
      page = 1;
      setCategory("all");
      issueTypeSpinner.setSelection(0);
      newItems = buildItemList(latestItems, commonItems);
      ((IssueListAdapter) listAdapter).clearItems();
      ((IssueListAdapter) listAdapter).notifyDataSetChanged();
      ((IssueListAdapter) listAdapter).addItems(newItems);
      ((IssueListAdapter) listAdapter).notifyDataSetChanged();
      reportingNewIssue = false;
      return;
    }
    newItems = buildItemList(latestItems, commonItems);
    ((IssueListAdapter) listAdapter).clearItems();
    ((IssueListAdapter) listAdapter).notifyDataSetChanged();
    ((IssueListAdapter) listAdapter).addItems(newItems);
    ((IssueListAdapter) listAdapter).notifyDataSetChanged();
    // Select the spinner entry of the current category
    if (getCategory().equals("all")) {
      issueTypeSpinner.setSelection(0);
    } else {
      if (getCategory().equals("crashes")) {
        selection = 1;
      } else if (getCategory().equals("slow")) {
        selection = 2;
      } else if (getCategory().equals("freezing")) {
        selection = 3;
      } else {
        selection = 4;
      }
      issueTypeSpinner.setSelection(selection);
    }
    ((IssueListAdapter) listAdapter).getFilter().filter(getCategory());
  }

  /**
   * Builds the list entries for the current page: the latest items on the
   * first page, the page of common items, a summary line and the action items.
   * 
   * @param latest
   *          List of latest feedback items sent by backend.
   * @param common
   *          List of most common feedback items sent by backend.
   * @return List of feedback items and header/action items.
   */
  protected final Vector buildItemList(final Vector latest,
      final Vector common) {
    final Vector theItemList = new Vector();
    // If the page starts past the end of common, it is clamped to the last page. Example: 45
    // common items on page 4 give (4 - 1) * 20 = 60 >= 45, so page becomes ceil(45 / 20) = 3. With
    // no common items it becomes 1.
    if ((page - 1) * 20 >= common.size()) {
      if (common.size() > 0) {
        page = (int) Math.ceil((double) common.size() / (double) 20);
      } else {
        page = 1;
      }
    }
    // Latest issues appear only on page 1, and at most two of them.
    if (page == 1) {
      theItemList.add(new HeaderItem("Latest Issues"));
      // Report latest feedback or dummy view if none available
      if (latest.size() > 0) {
        for (int i = 0; i < Math.min(latest.size(), 2); i++) {
          theItemList.add(latest.get(i));
        }
      } else {
        // An empty section gets a blank FeedbackItem so that it still shows a row.
        theItemList.add(new FeedbackItem());
      }
    }

    // Report common or feedback or dummy view if none available
    theItemList.add(new HeaderItem("Most Common Issues"));
    if (common.size() > 0) {
      // Page p shows common indices from (p - 1) * 20 up to but not including min(size, p * 20).
      // Page 3 of 45 shows indices 40 to 44.
      for (int i = (page - 1) * 20; i < Math.min(common.size(), page * 20); i++) {
        theItemList.add(common.get(i));
      }
    } else {
      theItemList.add(new FeedbackItem());
    }
    // Report number of common items being viewed
    String issuesText = new String();
    if (common.isEmpty()) {
      issuesText = "Viewing 0";
    } else {
      // The range is one-based and inclusive. Page 2 of 45 reads "Viewing 21-40 of 45 issues.",
      // and an empty list reads "Viewing 0 issues.".
      issuesText = "Viewing " + Integer.toString(((page - 1) * 20) + 1) + "-"
          + Integer.toString(Math.min(common.size(), (page * 20))) + " of "
          + Integer.toString(common.size());
    }
    // The text is singular only for exactly one item.
    if (common.size() != 1) {
      issuesText = issuesText + " issues.";
    } else {
      issuesText = issuesText + " issue.";
    }
    theItemList.add(new HeaderItem(issuesText));

    if (page > 1) {
      final ActionItem backItem = new ActionItem("Show Previous 20 Issues");
      backItem.clickListener = new OnClickListener() {

        @Override
        public void onClick(final View view) {
          // Paging rebuilds from the adapter's filtered vectors, so the current filter stays
          // applied. Going back to page 1 adds the latest section again.
          setPage(getPage() - 1);
          Vector theAllItems = ((IssueListAdapter) listAdapter).getAllItems();
          Vector theCommonItems = ((IssueListAdapter) listAdapter)
              .getFilteredItems();
          Vector newItems = buildItemList(theAllItems, theCommonItems);
          ((IssueListAdapter) listAdapter).clearItems();
          ((IssueListAdapter) listAdapter).notifyDataSetChanged();
          ((IssueListAdapter) listAdapter).addItems(newItems);
          ((IssueListAdapter) listAdapter).notifyDataSetChanged();
        }
      };
      theItemList.add(backItem);
    }

    if (page * 20 < common.size()) {
      final ActionItem forwardItem = new ActionItem();
      forwardItem.clickListener = new OnClickListener() {

        @Override
        public void onClick(final View view) {
          setPage(getPage() + 1);
          Vector theAllItems = ((IssueListAdapter) listAdapter).getAllItems();
          Vector theCommonItems = ((IssueListAdapter) listAdapter)
              .getFilteredItems();
          Vector newItems = buildItemList(theAllItems, theCommonItems);
          ((IssueListAdapter) listAdapter).clearItems();
          ((IssueListAdapter) listAdapter).notifyDataSetChanged();
          ((IssueListAdapter) listAdapter).addItems(newItems);
          ((IssueListAdapter) listAdapter).notifyDataSetChanged();
        }
      };

      // At least one item remains here, because page * 20 < size. With 45 items, page 1 leaves 25
      // and shows "Show Next 20 Issues", page 2 leaves 5 and shows "Show Final 5 Issues", and a
      // remainder of exactly 1 shows "Show Final Issue".
      final int numRemainingIssues = common.size() - (page * 20);
      if (numRemainingIssues > 20) {
        forwardItem.label = "Show Next 20 Issues";
      } else {
        if (numRemainingIssues > 1) {
          forwardItem.label = "Show Final "
              + Integer.toString(numRemainingIssues) + " Issues";
        } else {
          forwardItem.label = "Show Final Issue";
        }
      }
      theItemList.add(forwardItem);
    }
    final ActionItem reportItem = new ActionItem("Report a New Issue");
    reportItem.clickListener = new OnClickListener() {

      @Override
      public void onClick(View v) {
        // onDataLoaded passes this flag to refreshList, which then resets to page 1 and "all".
        reportingNewIssue = true;
        final Intent i = new Intent(NewFeedbackIssueListActivity.this,
            NewFeedbackCreateActivity.class);
        // The current category key is handed to the create screen.
        i.putExtra("category", category);
        startActivityForResult(i, 1);
      }
    };
    theItemList.add(reportItem);

    // Add an empty list header item for visual separation of link with feedback
    // items
    theItemList.add(new HeaderItem(""));
    return theItemList;
  }

  /**
   * Mapping of feedback items into layout components/fields for issue list.
   */
  final class IssueListAdapter extends BaseListAdapter implements Filterable {

    private Filter filter = null;
    private Vector filteredItems = null;
    private Vector filteredAllItems = null;

    public IssueListAdapter(final Context theContext,
        final Vector theListItems) {
      super(theContext, theListItems);
      // These are copies, so clearing the adapter's vectors leaves the activity's lists intact.
      filteredItems = new Vector(commonItems);
      filteredAllItems = new Vector(latestItems);
    }

    public Vector getFilteredItems() {
      return filteredItems;
    }

    public void setFilteredItems(final Vector newFilteredItems) {
      // Clearing before replacing empties any Vector that getFilteredItems returned earlier,
      // including one a caller still holds.
      filteredItems.clear();
      filteredItems = new Vector(newFilteredItems);
    }

    public Vector getAllItems() {
      return filteredAllItems;
    }

    public void setAllItems(final Vector newAllItems) {
      // Clearing before replacing empties any Vector that getAllItems returned earlier.
      filteredAllItems.clear();
      filteredAllItems = new Vector(newAllItems);
    }

    /**
     * The filter is created once and then reused.
     */
    @Override
    public Filter getFilter() {
      if (filter == null) {
        filter = new IssueFilter();
      }
      return filter;
    }

    final class IssueFilter extends Filter {
      @Override
      public final FilterResults performFiltering(final CharSequence criteria) {
        final FilterResults filteredResults = new FilterResults();
        // Filter runs this method off the UI thread and publishResults on it, so the matches go
        // into new vectors that publishResults hands to the adapter. A null criteria leaves them
        // empty and the list shows only placeholders and actions.
        Vector filteredItems = new Vector();
        Vector filteredAllItems = new Vector();
        if (criteria != null) {
          if (criteria.equals("all")) {
            // "all" copies the full lists instead of matching categories.
            filteredItems = new Vector(outerActivity().commonItems);
            filteredAllItems = new Vector(outerActivity().latestItems);
          } else {
            for (int i = 0; i < commonItems.size(); i++) {
              final FeedbackItem currentFeedback = commonItems.get(i);
              // An item with an empty category counts as "other", and so does one whose category
              // is literally "other".
              if ((currentFeedback.getCategory().equals(criteria))
                  || ((currentFeedback.getCategory().equals("")) && (criteria
                      .equals("other")))) {
                filteredItems.add(currentFeedback);
              }
            }
            for (int i = 0; i < latestItems.size(); i++) {
              final FeedbackItem currentFeedback = latestItems.get(i);
              if ((currentFeedback.getCategory().equals(criteria))
                  || ((currentFeedback.getCategory().equals("")) && (criteria
                      .equals("other")))) {
                filteredAllItems.add(currentFeedback);
              }
            }
          }
        }
        filteredResults.values = new Vector[] { filteredItems, filteredAllItems };

        return filteredResults;
      }

      @Override
      public final void publishResults(final CharSequence constraint,
          final FilterResults results) {
        filteredItems = ((Vector[]) results.values)[0];
        filteredAllItems = ((Vector[]) results.values)[1];
        // Preflight so that the items are visible
        final Vector enumeratedItems = buildItemList(filteredAllItems,
            filteredItems);
        clearItems();
        notifyDataSetChanged();
        addItems(enumeratedItems);
        notifyDataSetChanged();

        // The progress bar with id 48 may be absent. When present, it is hidden once results
        // arrive.
        ProgressBar progressBar = (ProgressBar) findViewById(48);
        if (progressBar != null) {
          progressBar.setVisibility(ProgressBar.GONE);
        }
        // Only the first published result reveals the spinner and the list. Later results find the
        // spinner visible and skip this.
        if (issueTypeSpinner.getVisibility() == View.INVISIBLE) {
          issueTypeSpinner.setVisibility(View.VISIBLE);
          ListView feedbackListView = (ListView) findViewById(41);
          feedbackListView.setVisibility(View.VISIBLE);
        }
      }
    }

    /**
     * This gives the filter an explicit reference to the enclosing activity's lists.
     */
    final NewFeedbackIssueListActivity outerActivity() {
      return NewFeedbackIssueListActivity.this;
    }
  }

  /**
   * Custom adapter for layout of items in Issue Type Filter spinner.
   */
  final class IssueTypeAdapter extends ArrayAdapter {
    private ArrayList items = new ArrayList();

    public IssueTypeAdapter(final ArrayList theItems) {
      super(NewFeedbackIssueListActivity.this, 0, theItems);
      items = theItems;
    }

    @Override
    public final View getDropDownView(final int position, final View oldView,
        final ViewGroup parent) {
      TextView itemView;
      // A recycled view is reused only if its text matches this position, so its tag always fits
      // the label.
      if (oldView == null || (oldView != null && !((TextView)oldView).getText().equals(items.get(position)))) {
        itemView = new TextView(NewFeedbackIssueListActivity.this);
        final String listText = (String) items.get(position);
        itemView.setText(listText);
        // A label outside these five gets no tag.
        if (listText.equals("Show All Issues")) {
          itemView.setTag("all");
        } else if (listText.equals("App is Crashing")) {
          itemView.setTag("crashes");
        } else if (listText.equals("App is Slow")) {
          itemView.setTag("slow");
        } else if (listText.equals("App Freezes")) {
          itemView.setTag("freezing");
        } else if (listText.equals("Other")) {
          itemView.setTag("other");
        }
        // Dropdown text is scale(20) on all screen sizes.
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sdk.scale(20));
        itemView.setTextColor(Color.BLACK);
        itemView.setGravity(Gravity.CENTER);
      } else {
        itemView = (TextView)oldView;
      }
      itemView.setLayoutParams(new AbsListView.LayoutParams(
          LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
      return itemView;
    }

    @Override
    public final int getCount() {
      return items.size();
    }

    @Override
    public final Object getItem(final int pos) {
      // onItemSelected reads the view tag and ignores the item.
      return null;
    }

    @Override
    public final long getItemId(final int pos) {
      return 0;
    }

    @Override
    public final int getItemViewType(final int pos) {
      return -1;
    }

    @Override
    public final View getView(final int position, final View oldView,
        final ViewGroup parent) {
      TextView itemView;
      if (oldView == null) {
        itemView = new TextView(NewFeedbackIssueListActivity.this);
        final String listText = (String) items.get(position);
        itemView.setText(listText);
        if (listText.equals("Show All Issues")) {
          itemView.setTag("all");
        } else if (listText.equals("App is Crashing")) {
          itemView.setTag("crashes");
        } else if (listText.equals("App is Slow")) {
          itemView.setTag("slow");
        } else if (listText.equals("App Freezes")) {
          itemView.setTag("freezing");
        } else if (listText.equals("Other")) {
          itemView.setTag("other");
        }
        if (Crittercism.isSmallScreen()) {
          itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sdk.scale(15));
          itemView.setLayoutParams(new AbsListView.LayoutParams(
              AbsListView.LayoutParams.WRAP_CONTENT,
              AbsListView.LayoutParams.WRAP_CONTENT));
        } else {
          itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sdk.scale(20));
          itemView.setLayoutParams(new AbsListView.LayoutParams(
              AbsListView.LayoutParams.WRAP_CONTENT,
              AbsListView.LayoutParams.WRAP_CONTENT));
        }
        itemView.setTextColor(0xFFE6E6E6);
        itemView.setGravity(Gravity.CENTER);
      } else {
        itemView = (TextView) oldView;
      }
      return itemView;
    }

    @Override
    public final int getViewTypeCount() {
      return 1;
    }

    @Override
    public final boolean hasStableIds() {
      return true;
    }

    @Override
    public final boolean isEmpty() {
      return (getCount() == 0);
    }

    /**
     * Observers are dropped, so the spinner is never told of changes. The five entries stay as
     * they were set.
     */
    @Override
    public final void registerDataSetObserver(final DataSetObserver data) {
    }

    @Override
    public final void unregisterDataSetObserver(final DataSetObserver data) {
    }
  }
}
