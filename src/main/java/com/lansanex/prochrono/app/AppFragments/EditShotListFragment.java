/*
 * Runs the screen that creates or edits a shot list, acting as the passive view for
 * EditShotListPresenter. Each field edit, radio click, button press and menu choice is forwarded
 * to the presenter. The presenter pushes values back through the EditShotListView callbacks, which
 * write them into the widgets. The presenter must exist before the attribute adapter and the
 * listeners are set up, because both call it directly. Calling setText from those callbacks also
 * fires the text watchers, so each pushed value is echoed straight back to the matching presenter
 * update method.
 */
package com.lansanex.prochrono.app.AppFragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lansanex.prochrono.app.HomeActivity;
import com.lansanex.prochrono.app.R;
import com.lansanex.prochrono.app.SharedApplication;
import com.lansanex.prochrono.app.data.ShotList;
import com.lansanex.prochrono.app.formatters.BulletWeightFormatter;
import com.lansanex.prochrono.app.models.EditShotListModel;
import com.lansanex.prochrono.app.presenters.EditShotListPresenter;
import com.lansanex.prochrono.app.utils.Pair;

import java.util.Locale;
import java.util.WeakHashMap;

public class EditShotListFragment extends AppFragment implements EditShotListPresenter.EditShotListView {

	private EditText shotListNameText;
	private EditText bulletWeightText;
	private RadioButton metersRadio;
	private RadioButton feetRadio;
	private EditText notesText;
	private AttributeArrayAdapter attributeAdapter;
	private EditText temperatureText;
	private EditText barometricPressureText;
	private ImageView imageView;
	private Button clearImageButton;
	private Button viewImageButton;
	private View metersWarning;

	private EditShotListPresenter presenter;

	/**
	 * Framework re-creation needs a public no-argument constructor; the newInstance factories pass
	 * their inputs as arguments instead.
	 */
	public EditShotListFragment() {

	}

	private static final String ARG_SHOTLIST = "shotList";
	private static final String ARG_OPENSHOTLISTONCLOSE = "openShotListOnClose";

	/**
	 * A null list leaves the shot-list key out of the arguments, and that missing key is what
	 * later marks the screen as a new shot list.
	 */
	public static EditShotListFragment newInstance(ShotList list) {
		EditShotListFragment fragment = new EditShotListFragment();
		Bundle args = new Bundle();

		if (list != null) {
			args.putSerializable(ARG_SHOTLIST, list);
		}

		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Same as the one-argument factory, but also stores the openShotListOnClose flag, which is
	 * handed to the model; it defaults to false when absent.
	 */
	public static EditShotListFragment newInstance(ShotList list, boolean openShotListOnClose) {
		EditShotListFragment fragment = new EditShotListFragment();
		Bundle args = new Bundle();

		if (list != null) {
			args.putSerializable(ARG_SHOTLIST, list);
		}

		args.putBoolean(ARG_OPENSHOTLISTONCLOSE, openShotListOnClose);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public String getTitle(){
		// Checks whether the key is present rather than its value, so newInstance(null) gives "New
		// Shot List".
		if (getArguments().containsKey(ARG_SHOTLIST))
			return "Edit Shot List";
		else
			return "New Shot List";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater themedInflater = getThemedInflater(inflater);

		// Touch listeners are attached by setupUI before the fields are looked up; they only hide
		// the keyboard, so they do not depend on the presenter.
		final View view = themedInflater.inflate(
				R.layout.fragment_edit_shot_list, null);
		setHasOptionsMenu(true);
		setupUI(view);

		shotListNameText = view.findViewById(R.id.shotListName);
		bulletWeightText = view.findViewById(R.id.bulletWeight);
		notesText = view.findViewById(R.id.shotListNotes);
		temperatureText = view.findViewById(R.id.shotListTemperature);
		barometricPressureText = view.findViewById(R.id.shotListBarometric);
		feetRadio = view.findViewById(R.id.feetRadioButton);
		metersRadio = view.findViewById(R.id.metersRadioButton);
		metersWarning = view.findViewById(R.id.metersWarning);
		final ListView attributeList = view.findViewById(R.id.attributeList);
		imageView = view.findViewById(R.id.imageView);
		Button selectImageButton = view.findViewById(R.id.selectImageButton);
		clearImageButton = view.findViewById(R.id.clearImageButton);
		viewImageButton = view.findViewById(R.id.viewImageButton);

		notesText.setSingleLine(false);

		ShotList list = null;
		if (getArguments().containsKey(ARG_SHOTLIST))
			list = (ShotList)getArguments().getSerializable(ARG_SHOTLIST);

		boolean openShotListOnClose = getArguments().getBoolean(ARG_OPENSHOTLISTONCLOSE, false);
		// The cast assumes the host activity is a HomeActivity; for a new shot list the presenter
		// receives a null list.
		presenter = new EditShotListPresenter(getActivity(), list, new EditShotListModel((HomeActivity)getActivity(), openShotListOnClose), this);

		// The adapter is built on the presenter's attribute list, so that list must already exist;
		// later edits to it only appear after notifyDataSetChanged.
		attributeAdapter = new AttributeArrayAdapter(getActivity(), presenter);
		attributeList.setAdapter(attributeAdapter);

		view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Asks for confirmation only when the presenter reports unsaved changes; the
				// dialog's negative button has no listener and just closes the dialog.
				if(presenter.isDirty()){
					new AlertDialog.Builder(getActivity())
							.setTitle("Discard Changes")
							.setMessage("Are you sure you want to cancel? Select OK to discard any changes you have made.")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									cancelClicked();
								}
							}).setNegativeButton("Cancel", null).create().show();
				} else{
					cancelClicked();
				}
			}
		});

		shotListNameText.addTextChangedListener(new EasyTextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				presenter.shotListNameUpdated(charSequence.toString());
			}
		});
		// Only gaining focus is reported to the presenter; losing focus is ignored.
		shotListNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					presenter.onShotListFocus();
				}
			}
		});

		notesText.addTextChangedListener(new EasyTextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				presenter.notesUpdated(charSequence.toString());
			}
		});
		temperatureText.addTextChangedListener(new EasyTextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				presenter.temperatureUpdated(charSequence.toString());
			}
		});
		barometricPressureText.addTextChangedListener(new EasyTextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				presenter.barometricPressureUpdated(charSequence.toString());
			}
		});
		bulletWeightText.addTextChangedListener(new EasyTextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				presenter.bulletWeightUpdated(charSequence.toString());
			}
		});

		// The Done key only hides the keyboard, and returning true consumes it; any other action
		// returns false and gets the default handling.
		bulletWeightText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					hideKeyboard();
					return true;
				}
				return false;
			}
		});


		feetRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.feetUpdated();
			}
		});

		metersRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.metersUpdated();
			}
		});
		
		view.findViewById(R.id.addAttributeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.addAttribute();
			}
		});
		
		selectImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.onSelectImage();
			}
		});

		clearImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.onClearImage();
			}
		});
		viewImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.onViewImage();
			}
		});

		// Done last so the title reflects whether a shot list was passed in.
		updateTitle();

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater){
		menuInflater.inflate(R.menu.menu_edit_shot_list, menu);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	/**
	 * Leaves without saving by popping this fragment off HomeActivity's back stack.
	 */
	public void cancelClicked() {
		((HomeActivity)getActivity()).popFragment();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_save) {
			presenter.saveClicked();
			return true;
		} else if (item.getItemId() == R.id.menu_refresh_weather) {
			presenter.refreshWeatherClicked();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void updateTemperature(String temperature) {
		if (temperature != null) {
			temperatureText.setText(temperature);
		}
		else {
			temperatureText.setText("");
		}
	}

	@Override
	public void updateBarometricPressure(String barometricPressure) {
		if (barometricPressure != null) {
			barometricPressureText.setText(barometricPressure);
		}
		else {
			barometricPressureText.setText("");
		}
	}

	@Override
	public void updateShotListName(String name) {
		shotListNameText.setText(name);
	}

	@Override
	public void updateMeasurement(boolean feet) {
		if (feet) {
			feetRadio.setChecked(true);
			metersRadio.setChecked(false);
		}
		else {
			feetRadio.setChecked(false);
			metersRadio.setChecked(true);
		}
	}

	@Override
	public void showBlankNameError() {
		new AlertDialog.Builder(getActivity()).setMessage(R.string.error_shot_list_name_blank).setTitle(R.string.error_shot_list).setPositiveButton(R.string.ok_button, null).create().show();
	}

	@Override
	public void updateBulletWeight(float weightInGrains) {
		// Zero grains is treated as no weight and shows an empty field rather than a formatted
		// zero.
		BulletWeightFormatter bulletWeightFormatter = new BulletWeightFormatter();
		if (weightInGrains != 0f) {
			bulletWeightText.setText(bulletWeightFormatter.format(weightInGrains));
		}
		else {
			bulletWeightText.setText("");
		}
	}

	@Override
	public void updateWeatherInfo(int temp, int barometricPressure, boolean overwrite) {
		if (temperatureText.getText().length() == 0 || overwrite) {
			if (SharedApplication.getApplication().getCelsius()) {
				// (temp - 32) * 5 is integer arithmetic; dividing by 9.0 makes it a double, so the
				// rounding is to the nearest degree rather than a truncation.
				temp = (int) Math.round((temp - 32) * 5 / 9.0);
				updateTemperature(String.format(Locale.getDefault(), "%d° C", temp));
			} else {
				updateTemperature(String.format(Locale.getDefault(), "%d° F", temp));
			}
		}

		if (barometricPressureText.getText().length() == 0 || overwrite) {
			if (SharedApplication.getApplication().getCelsius()) {
				// inHg to hPa
				barometricPressure = (int) Math.round(barometricPressure * 33.8639);
				updateBarometricPressure(getActivity().getString(R.string.pressureMetric, barometricPressure));
			} else {
				updateBarometricPressure(getActivity().getString(R.string.pressure, barometricPressure));
			}
		}
	}

	@Override
	public void updateNotes(String notes) {
		// A null value leaves the current notes text unchanged.
		if (notes != null) {
			notesText.setText(notes);
		}
	}

	@Override
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getActivity().getCurrentFocus();
		if (imm != null && imm.isAcceptingText() && focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// The presenter's pause hook runs after the framework's own pause handling.
		presenter.onPause();
	}

	/**
	 * Walks the whole view tree recursively. Every view except an EditText gets a touch listener
	 * that hides the keyboard. The listener returns false, so the touch still reaches the view's
	 * normal click and scroll handling.
	 */
	public void setupUI(View view) {

		// Set up touch listener for non-text box views to hide keyboard.
		if (!(view instanceof EditText)) {

			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideKeyboard();
					return false;
				}

			});
		}

		//If a layout container, iterate over children and set up touch listeners.
		if (view instanceof ViewGroup) {

			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}
	}

	@Override
	public void updateImage(byte[] imageByteArray) {
		if(imageByteArray == null){
			imageView.setImageResource(R.drawable.empty);
			return;
		}

		imageView.setImageBitmap(BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length));
	}

	@Override
	public void deleteAttributeAtIndex(int index) {
		attributeAdapter.notifyDataSetChanged();
	}

	@Override
	public void addAttributeAtIndex() {
		// Requests focus on the fragment's root view, when it exists, before the rows are rebound.
		final View v = getView();
		if (v != null) {
			v.requestFocus();
		}
		attributeAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		presenter.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void setClearImageEnabled(boolean enabled) {
		clearImageButton.setEnabled(enabled);
	}

	@Override
	public void setViewImageEnabled(boolean enabled) {
		viewImageButton.setEnabled(enabled);
	}

	@Override
	public void showMetersWarning(boolean shouldShown) {
		metersWarning.setVisibility(shouldShown ? View.VISIBLE : View.GONE);
	}

	/**
	 * No-op before and after callbacks, so each watcher here only has to implement onTextChanged.
	 */
	private abstract class EasyTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

		@Override
		public void afterTextChanged(Editable editable) { }
	}

	/**
	 * Each row binds one name/value pair and writes edits back to the presenter by position. The
	 * row count comes from the list given to the superclass, which is the presenter's own
	 * attribute list.
	 */
	public final class AttributeArrayAdapter extends ArrayAdapter<Pair<String, String>> {
		private EditShotListPresenter presenter;
		/**
		 * Tracks the watcher installed on each row field so it can be removed when the row is
		 * recycled; the weak keys let rows the ListView drops be released.
		 */
		private WeakHashMap<EditText, TextWatcher> fieldWatchers;

		AttributeArrayAdapter(Context context, EditShotListPresenter presenter) {
			super(context, 0, presenter.getAttributes());
			this.presenter = presenter;
			this.fieldWatchers = new WeakHashMap<>();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Pair<String, String> attribute = presenter.getAttributeAtIndex(position);

			if (convertView == null) {
				// New view creation
				LayoutInflater inflater = LayoutInflater.from(getContext());

				convertView = inflater.inflate(R.layout.attribute_list_row, parent, false);
			}

			// View recycling
			EditText attributeName = convertView.findViewById(R.id.attributeName);
			EditText attributeValue = convertView.findViewById(R.id.attributeValue);

			// A recycled row still carries watchers bound to its previous position. They are
			// removed before setText; otherwise the new row's text would be written into the old
			// attribute, and watchers would pile up with each rebind.
			if (fieldWatchers.containsKey(attributeName)) {
				attributeName.removeTextChangedListener(fieldWatchers.get(attributeName));
				fieldWatchers.remove(attributeName);
			}

			if (fieldWatchers.containsKey(attributeValue)) {
				attributeValue.removeTextChangedListener(fieldWatchers.get(attributeValue));
				fieldWatchers.remove(attributeValue);
			}

			// Runs while no watcher is attached, so filling the row does not call the presenter's
			// update methods.
			attributeName.setText(attribute.first);
			attributeValue.setText(attribute.second);

			EasyTextWatcher nameTextWatcher = new EasyTextWatcher() {
				@Override
				public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
					presenter.updateAttributeNameAtIndex(position, charSequence.toString());
				}
			};
			EasyTextWatcher valueTextWatcher = new EasyTextWatcher() {
				@Override
				public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
					presenter.updateAttributeValueAtIndex(position, charSequence.toString());
				}
			};

			attributeName.addTextChangedListener(nameTextWatcher);
			fieldWatchers.put(attributeName, nameTextWatcher);

			attributeValue.addTextChangedListener(valueTextWatcher);
			fieldWatchers.put(attributeValue, valueTextWatcher);
			
			// The listener is replaced on every bind so it always captures the row's current
			// position.
			convertView.findViewById(R.id.deleteAttributeButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View rowView) {
					presenter.removeAttributeAtIndex(position);
				}
			});

			return convertView;
		}
	}
}
