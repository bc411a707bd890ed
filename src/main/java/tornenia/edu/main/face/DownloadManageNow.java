/*
 * Shows the downloads that are still in progress as a list inside a LinearLayout. onCreate
 * measures the screen, inflates the layout on its first call, and posts a Runnable that reloads
 * the in-progress rows from the database into the "downloads" list kept in the session, then
 * builds the outer adapter. Each outer row can expand into an inner list of lesson records. Each
 * record's start, pause or wait icon comes from the session "downloadList" queue of
 * DownloadAsyncTask, where index 0 is the running task and later entries wait. onDownload adds a
 * task to that queue and starts it only if the queue was empty; onPause stops a task and removes
 * it unless it is at the head.
 */
package tornenia.edu.main.face;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tornenia.edu.client.dao.DownloadAsyncTask;
import tornenia.edu.client.dao.LoadPicture;
import tornenia.edu.client.dao.StringHandle;
import tornenia.edu.client.dao.TorneniaSession;
import tornenia.edu.client.database.Download;
import tornenia.edu.client.database.DownloadHandler;
import tornenia.edu.client.database.DownloadRecord;
import tornenia.edu.client.po.ImageResource;

public class DownloadManageNow extends LinearLayout {

	/**
	 * Guard so onCreate inflates the layout and looks up views only on its first call; later calls
	 * only reload data.
	 */
	int viewsInflated = 0;

	TorneniaSession session = TorneniaSession.getSession();

	ListView listView;
	BaseAdapter baAdapter_download_now;

	/**
	 * Same object as the session key "downloads"; the runnable refills it in place, so other
	 * holders of that reference see the new rows.
	 */
	List<Download> downloads;
	/**
	 * Half the display width in pixels, set in onCreate; used as the minimum width of each
	 * record's progress bar and title.
	 */
	int bar_width;
	/**
	 * Position of the next outer row whose picture is loaded through LoadPicture; reset to 0 on
	 * each reload.
	 */
	int pic;
	RelativeLayout re_pro;
	TextView tv_download;
	Handler handler;
	/**
	 * Expanded flag per outer row, indexed by position; reallocated with len + 5 entries on each
	 * reload, so every row starts collapsed.
	 */
	boolean expanded[];

	ImageResource imageResource = ImageResource.getImageResource();

	Runnable runnable = new Runnable() {

		public void run() {

			

			if (session.get("downloads") != null) {
				downloads = (List<Download>) session.get("downloads");
				// Clears the shared list in place rather than replacing it, so the reference
				// stored in the session stays valid.
				downloads.removeAll(downloads);
				DownloadHandler dh = new DownloadHandler(activity);
				downloads.addAll(dh.queryDownloading());
				dh.close();
			} else {
				DownloadHandler dh = new DownloadHandler(activity);
				downloads = dh.queryDownloading();
				dh.close();
				session.put("downloads", downloads);
			}
			// Resetting this makes the rows rendered first after a reload go through LoadPicture
			// again.
			pic = 0;

			int len = downloads.size();

			if (len != 0) {

				listView.setVisibility(View.VISIBLE);
				tv_download.setVisibility(View.GONE);
				expanded = new boolean[len + 5];
				for (int i = 0; i < len + 5; i++) {
					expanded[i] = false;
				}
				baAdapter_download_now = new DownloadNowBaseAdapter();
				listView.setAdapter(baAdapter_download_now);

			} else {

				listView.setVisibility(View.INVISIBLE);
				tv_download.setVisibility(View.VISIBLE);
				
			}

			// Points each queued task at the adapter just built, so its progress updates refresh
			// the current list.
			if (session.get("downloadList") != null) {
				List<DownloadAsyncTask> list = (List<DownloadAsyncTask>) session
						.get("downloadList");
				len = list.size();
				for (int i = 0; i < len; i++) {
					list.get(i).setAdapter(baAdapter_download_now);
				}
			}

			// Hides the loading overlay whether or not any rows were found.
			re_pro.setVisibility(View.GONE);
		}
	};

	private class DownloadNowBaseAdapter extends BaseAdapter {

		public int getCount() {
			return downloads.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a fresh row on every call, so state such as the inner list is rebuilt from the
		 * fields each time.
		 */
		public View getView(final int position, View view, ViewGroup viewGroup) {

			view = ((LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.downloadmanage_now, null);

			ImageView iv = (ImageView) view
					.findViewById(R.id.imageView_list_download_now_png);

			// Only the position equal to pic posts an asynchronous LoadPicture; other calls read
			// the bitmap from imageResource. Example: after a reload, getView(0) posts a load and
			// sets pic to 1, so a later getView(0) takes the cached path.
			if (pic == position) {
				Handler handler_pic = new Handler();
				handler_pic.post(new LoadPicture(iv, downloads.get(position)
						.getPicture()));
				pic++;
			} else {
				iv
						.setImageBitmap(imageResource
								.getBitmap(downloads.get(position)
										.getPicture()));
			}

			TextView tv1 = (TextView) view
					.findViewById(R.id.textView_list_download_now_title);
			tv1.setText(downloads.get(position).getResourcename());

			TextView tv2 = (TextView) view
					.findViewById(R.id.textView_list_download_now_type);
			tv2.setText(downloads.get(position).getCategory());

			TextView tv3 = (TextView) view
					.findViewById(R.id.textView_list_download_now_bigandsmall);

			final ListView list = (ListView) view
					.findViewById(R.id.list_view_download_record);
			tv3.setText("共" + downloads.get(position).getCount() + "课时");

			ImageView pack = (ImageView) view
					.findViewById(R.id.list_download_for_delete);

			if (expanded[position]) {
				pack.setImageDrawable(imageResource.getDrawable(
						getResources(), R.drawable.download_zhankai));

				// The inner list gets its own adapter, then is resized to fit all its children so
				// the nested ListView shows every record inside the outer row.
				list.setAdapter(new DownloadRecordNowAdapter(position));

				StringHandle.setListViewHeightBasedOnChildren(list);

			} else {

				pack.setImageDrawable(imageResource.getDrawable(
						getResources(), R.drawable.download_shouqi));
				RelativeLayout rl = (RelativeLayout) view
						.findViewById(R.id.list_relative_layout_download_now);
				// When collapsed, the inner list is removed from the row instead of hidden.
				rl.removeView(list);
			}

			view.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {

					// Toggles this row and redraws the whole outer list, which rebuilds or removes
					// the inner list in getView.
					expanded[position] = !expanded[position];
					baAdapter_download_now.notifyDataSetChanged();
				}
			});

			return view;
		}
	}

	/**
	 * Lists the download records of the Download at the fixed outer position index.
	 */
	private class DownloadRecordNowAdapter extends BaseAdapter {

		int index;

		public DownloadRecordNowAdapter(int index) {
			this.index = index;
		}

		public int getCount() {
			return downloads.get(index).getDownloadRecords().size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			activity.getLayoutInflater();
			LayoutInflater.from(activity);

			LayoutInflater laInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = laInflater.inflate(R.layout.downloadmanage_now_detail,
					null);

			TextView title = (TextView) view
					.findViewById(R.id.textView_list_lesson_title);
			title
					.setText(downloads.get(index).getDownloadRecords().get(
							position).getNum()
							+ ". "
							+ downloads.get(index).getDownloadRecords().get(
									position).getTitle());

			TextView volume = (TextView) view
					.findViewById(R.id.textView_list_lesson_volume);
			String vol = StringHandle.getVolume((int) downloads.get(index)
					.getDownloadRecords().get(position).getDownload_volume());
			vol += "/";
			vol += StringHandle.getVolume((int) downloads.get(index)
					.getDownloadRecords().get(position).getVolume());
			volume.setText(vol);

			// Integer percentage of bytes received; e.g. 3,000,000 of 12,000,000 gives 25. Stays 0
			// when the total volume is 0 to avoid dividing by zero.
			int per = 0;

			if (0 != downloads.get(index).getDownloadRecords().get(position)
					.getVolume()) {
				per = (int) (downloads.get(index).getDownloadRecords().get(
						position).getDownload_volume()
						* 100 / downloads.get(index).getDownloadRecords().get(
						position).getVolume());
			}

			ProgressBar bar = (ProgressBar) view
					.findViewById(R.id.progressBar_list_lesson);
			// Widens the bar and the title to bar_width when the layout gives the bar less.
			if (bar.getLayoutParams().width < bar_width) {
				title.getLayoutParams().width = bar_width;
				bar.getLayoutParams().width = bar_width;
			}
			bar.setProgress(per);

			TextView num = (TextView) view
					.findViewById(R.id.textView_progressbar_num);
			num.setText(per + "%");

			final ImageView iv = (ImageView) view
					.findViewById(R.id.imageView_list_download_now_pauseorbegin);

			// Default state for a record that has no task queued: a click sets the wait icon if
			// another task is queued, else the pause icon, and queues it via onDownload.
			iv.setImageDrawable(imageResource.getDrawable(
					getResources(), R.drawable.download));

			iv.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {

					if (session.get("downloadList") != null
							&& ((List<DownloadAsyncTask>) session
									.get("downloadList")).size() > 0) {
						iv.setImageDrawable(imageResource.getDrawable(
								getResources(), R.drawable.wait));
					} else {
						iv
								.setImageDrawable(imageResource
										.getDrawable(getResources(),
												R.drawable.pause));
					}

					onDownload(downloads.get(index).getDownloadRecords().get(
							position));
				}
			});

			// Overrides the default: a record whose task heads the queue is shown as running, one
			// later in the queue as waiting; in both cases a click pauses it.
			if (session.get("downloadList") != null) {
				List<DownloadAsyncTask> list = (List<DownloadAsyncTask>) session
						.get("downloadList");

				if (list.size() > 0
						&& list.get(0).getId() == downloads.get(index)
								.getDownloadRecords()
								.get(position).getDetail_id()) {

					// Rebinds the running task to the current outer adapter so its progress
					// redraws this list.
					list.get(0).setAdapter(baAdapter_download_now);
					
					iv.setImageDrawable(imageResource.getDrawable(
							getResources(), R.drawable.pause));
					iv.setOnClickListener(new OnClickListener() {

						public void onClick(View view) {
							iv
									.setImageDrawable(imageResource
											.getDrawable(getResources(),
													R.drawable.pause));
							onPause(downloads.get(index)
									.getDownloadRecords().get(
											position));
						}
					});
				} else {

					int len = list.size();
					// Starts at 1 because the head of the queue was checked in the branch above.
					for (int i = 1; i < len; i++) {
						if (list.get(i).getId() == downloads.get(index)
								.getDownloadRecords()
								.get(position).getDetail_id()) {

							iv.setImageDrawable(imageResource.getDrawable(
									getResources(), R.drawable.wait));
							iv.setOnClickListener(new OnClickListener() {

								public void onClick(View arg0) {
									iv.setImageDrawable(imageResource
											.getDrawable(getResources(),
													R.drawable.pause));
									onPause(downloads.get(index)
											.getDownloadRecords().get(
													position));
								}
							});
							break;
						}
					}
				}
			}

			return view;
		}
	}

	/**
	 * Host activity; both constructors cast the context, so this view must be created with an
	 * Activity.
	 */
	Activity activity;

	public DownloadManageNow(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity) context;
	}

	public DownloadManageNow(Context context) {
		super(context);
		activity = (Activity) context;
	}

	/**
	 * Must run before the list shows data; it also records this view's name under the session key
	 * "refresh".
	 */
	protected void onCreate() {

		
		Display d = ((Activity) getContext()).getWindowManager()
				.getDefaultDisplay();
		bar_width = (int) (d.getWidth() * 0.5);

		if (0 == viewsInflated) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.main_download_manage_list_now, this);

			listView = (ListView) findViewById(R.id.listview_downoadmanage_now);
			tv_download = (TextView) findViewById(R.id.textView_refresh_delete_now);
			re_pro = (RelativeLayout) findViewById(R.id.relay_progressbar_download_now);

			viewsInflated = 1;
		}
		// loadingTask only posts the runnable, so the reload happens after this method returns;
		// the notify below acts on the adapter from the previous load, if there is one.
		loadingTask();
		if (baAdapter_download_now != null) {
			baAdapter_download_now.notifyDataSetChanged();
		}
		session.put("refresh", "DownloadManageNow");
		
				
	}
	
	
	public void loadingTask() {
		
		
		
		handler = new Handler();
		handler.post(runnable);
		
	}

	/**
	 * Queues a download task for one record. Does nothing if a task with the same detail id is
	 * already queued.
	 */
	public void onDownload(DownloadRecord dr) {

		// True when the queue is absent or empty, meaning the new task becomes index 0 and must be
		// started here.
		boolean bool = false;

		final List<DownloadAsyncTask> list;
		if (session.get("downloadList") != null) {
			list = (List<DownloadAsyncTask>) session.get("downloadList");
			if (list.size() == 0)
				bool = true;
		} else {
			list = new ArrayList<DownloadAsyncTask>();
			bool = true;
		}

		int len = list.size();

		for (int i = 0; i < len; i++) {
			if (list.get(i).getId() == dr.getDetail_id()) {
				return;
			}
		}

		// Tasks get the context most recently stored as "current_context", which activities set in
		// onResume.
		Context context1 = (Context) session.get("current_context");
		
		DownloadAsyncTask download = new DownloadAsyncTask(context1,
				dr.getDetail_id(), dr.getLocal());
		download.setAdapter(baAdapter_download_now);
		list.add(download);
		// Stores the list in the session, which matters when it was just created.
		session.put("downloadList", list);
		if (bool) {
			// Only a task placed at the head is executed here; later ones stay queued.
			list.get(0).execute();
		}
		baAdapter_download_now.notifyDataSetChanged();
	}

	/**
	 * Stops the queued task for a record, matching by detail id.
	 */
	public void onPause(DownloadRecord dr) {
		if (session.get("downloadList") != null) {
			List<DownloadAsyncTask> list = (List<DownloadAsyncTask>) session
					.get("downloadList");
			int len = list.size();
			for (int i = 0; i < len; i++) {
				if (list.get(i).getId() == dr.getDetail_id()) {
					list.get(i).stop();
					// A stopped head task stays in the queue; any other stopped task is removed.
					// The loop breaks right after, so removing does not disturb the index.
					if (i != 0) {
						list.remove(i);
					}
					break;
				}
			}
		}
		baAdapter_download_now.notifyDataSetChanged();
	}
}
