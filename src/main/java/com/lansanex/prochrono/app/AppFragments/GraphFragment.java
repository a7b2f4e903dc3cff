/*
 * Shows a bar chart of the feet-per-second value of every shot in the shot list passed as an
 * argument. While the fragment is resumed, it listens for shots-updated broadcasts and redraws
 * when the broadcast names the same shot-list id. The share menu item draws the same data into an
 * offscreen chart. It saves that chart as a JPEG in the cache directory and offers it through a
 * FileProvider URI in a share chooser.
 */
package com.lansanex.prochrono.app.AppFragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.lansanex.prochrono.app.MessageEnumerations;
import com.lansanex.prochrono.app.R;
import com.lansanex.prochrono.app.SharedApplication;
import com.lansanex.prochrono.app.data.Shot;
import com.lansanex.prochrono.app.data.ShotList;
import com.lansanex.prochrono.app.views.BarChartView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GraphFragment extends AppFragment {

	private static final String ARG_SHOTLIST = "shotList";
	private ShotList shotList;

	public GraphFragment() {
		// Required empty public constructor
	}

	public static GraphFragment newInstance(ShotList list) {
		GraphFragment fragment = new GraphFragment();
		Bundle args = new Bundle();

		args.putSerializable(ARG_SHOTLIST, list);

		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Registered only between onResume and onPause, so reloadShots(null) can rely on getView()
	 * returning the fragment's view.
	 */
	BroadcastReceiver shotListUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ShotList list =  ShotList.class.cast(intent.getSerializableExtra("shotList"));
			if (list != null && list.getShotListId() == shotList.getShotListId()) {
				reloadShots(null);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MessageEnumerations.APP_MESSAGE_SHOTLIST_SHOTS_UPDATED);
		SharedApplication.getApplication().getBroadcastManager().registerReceiver(shotListUpdatedReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedApplication.getApplication().getBroadcastManager().unregisterReceiver(shotListUpdatedReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.share) {
			// The chart view is never attached to a window, so it is sized with its optimal size
			// and laid out by hand before drawing; without the layout call it would draw at zero
			// size.
			BarChartView chartView = new BarChartView(getActivity());
			chartView.setDataPoints(getDataPoints());
			Point size = chartView.getOptimalSize();
			chartView.layout(0, 0, size.x, size.y);
			Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			chartView.draw(canvas);

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
			// The same cache file name is used on each share, and FileOutputStream truncates any
			// earlier content.
			File f = new File(getContext().getCacheDir(), "chrono_graph.jpg");
			try {
				f.createNewFile();
				FileOutputStream fo = new FileOutputStream(f);
				fo.write(bytes.toByteArray());
				fo.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The authority string must match the FileProvider authority the app declares, or
			// getUriForFile throws.
			shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "com.lansanex.prochrono.app.fileprovider", f));
			startActivity(Intent.createChooser(shareIntent, "Share Image"));

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.graph_menu, menu);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Without arguments shotList stays null, and getTitle falls back to the superclass title.
		if (getArguments() != null) {
			this.shotList = ShotList.class.cast(getArguments().getSerializable(ARG_SHOTLIST));
		}
	}

	@Override
	public String getTitle() {
		if (shotList != null) {
			return shotList.getName();
		}
		else {
			return super.getTitle();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		LayoutInflater themedInflater = getThemedInflater(inflater);

		View view = themedInflater.inflate(R.layout.fragment_graph, container,
				false);

		reloadShots(view);
		updateTitle();

		return view;
	}

	private void reloadShots(View container) {
		// A null container means the fragment's current view, as used by the broadcast receiver
		// once the view exists.
		if (container == null) {
			container = getView();
		}

		ArrayList<Integer> shots = getDataPoints();

		BarChartView plotView = container.findViewById(R.id.plot);
		plotView.setDataPoints(shots);
		// Scrolls to the right end of the chart after new data is set.
		plotView.scrollToRight();
	}

	/**
	 * Returns each shot's feet-per-second value in the order the data source gives them, or an
	 * empty list when the shot list has no shots.
	 */
	private ArrayList<Integer> getDataPoints() {
		int maxFps = 0;
		int minFps = Integer.MAX_VALUE;

		Shot[] shots = SharedApplication.getApplication().getDataSource().getAllShotsInShotList(this.shotList);

		ArrayList<Integer> data = new ArrayList<>();

		for (Shot shot : shots) {
			minFps = Math.min(minFps, shot.getFeetPerSec());
			maxFps = Math.max(maxFps, shot.getFeetPerSec());
			data.add(shot.getFeetPerSec());
		}
		return data;
	}
}
