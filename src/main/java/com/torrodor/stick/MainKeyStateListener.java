/*
 * Translates CameraKeyController key states into face-menu and tip updates on Main. A press opens
 * the face menu if it is hidden and marks the track button and the matching menu item selected. It
 * then shows a mode tip chosen by keycodes 501 to 504, and a delay other than -1 marks that tip as
 * resumed. Releasing key 700 only stops an active recording. Releasing any other key stops
 * tracking and clears the selection that the press set.
 */
package com.torrodor.stick;

import android.view.View;

import com.torrodor.camera.CameraKeyController;
import com.torrodor.ui.R;

final class MainKeyStateListener implements CameraKeyController.StateListener
{
	  final Main main;

	  MainKeyStateListener(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void onCaptureTriggered()
	  {
	    this.main.showTip(this.main.getString(R.string.Manual_Mode), this.main.getString(R.string.Exit_manual_mode_by_taking_picture), R.drawable.allproj_menu_03_hover_selfie);
	  }

	  @Override
	  public final void onKeyPressed(int keycode, int delay)
	  {
	    if (this.main.faceMenuLayout.getVisibility() == View.GONE)
	    {
	      this.main.showFaceMenu();
	      this.main.showFaceMenuItems();
	      // The menu is tagged only when this press opened it, so a menu that is already visible
	      // keeps whatever tag it had.
	      this.main.faceMenuLayout.setTag("FaceTracking");
	    }
	    this.main.faceTrackButton.setSelected(true);
	    this.main.setFaceMenuItemSelected(keycode, true);
	    // delay of -1 shows the plain mode tip; any other value prefixes "(Resume)" to the
	    // title.
	    if (delay == -1)
	    {
	      // The keycodes map as 501 single, 502 couple, 503 multiple-face auto and 504 tracking
	      // only. Any other keycode shows no tip but keeps the selection made above. break and
	      // return behave alike here because nothing follows the switch.
	      switch (keycode)
	      {
	      case 501:
	        this.main.showTip(this.main.getString(R.string.Single_Mode), this.main.getString(R.string.Auto_tracking_single_face), R.drawable.gw_face_tracking_single);
	        break;
	      case 502:
	        this.main.showTip(this.main.getString(R.string.Couple_Mode), this.main.getString(R.string.Auto_tracking_couple_face), R.drawable.gw_face_tracking_double);
	        return;
	      case 503:
	        this.main.showTip(this.main.getString(R.string.Auto_Mode), this.main.getString(R.string.Auto_tracking_multiple_face), R.drawable.gw_face_tracking_multi);
	        return;
	      case 504:
	        this.main.showTip(this.main.getString(R.string.Tracking_Mode), this.main.getString(R.string.Tracking_single_face_only), R.drawable.gw_face_tracking_no_take);
	        break;
	      default:
	        break;
	      }
	      return;
	    }
	    // Same mapping, but the title is built from the Resume string in parentheses followed
	    // directly by the mode string, with no space. For example, keycode 502 with delay 5
	    // prefixes Couple_Mode this way.
	    switch (keycode)
	    {
	    case 501:
	      this.main.showTip("(" + this.main.getString(R.string.Resume) + ")" + this.main.getString(R.string.Single_Mode), this.main.getString(R.string.Auto_tracking_single_face), R.drawable.gw_face_tracking_single);
	      break;
	    case 502:
	      this.main.showTip("(" + this.main.getString(R.string.Resume) + ")" + this.main.getString(R.string.Couple_Mode), this.main.getString(R.string.Auto_tracking_couple_face), R.drawable.gw_face_tracking_double);
	      return;
	    case 503:
	      this.main.showTip("(" + this.main.getString(R.string.Resume) + ")" + this.main.getString(R.string.Auto_Mode), this.main.getString(R.string.Auto_tracking_multiple_face), R.drawable.gw_face_tracking_multi);
	      return;
	    case 504:
	      this.main.showTip("(" + this.main.getString(R.string.Resume) + ")" + this.main.getString(R.string.Tracking_Mode), this.main.getString(R.string.Tracking_single_face_only), R.drawable.gw_face_tracking_no_take);
	      break;
	    default:
	      break;
	    }
	  }

	  @Override
	  public final void onKeyReleased(int keycode)
	  {
	    // Key 700 only ends a running recording and leaves tracking and the menu selection
	    // untouched.
	    if (keycode == 700)
	    {
	      if (this.main.cameraView.recording)
	        this.main.stopRecordingOnUiThread();
	      return;
	    }
	    // Other keys stop tracking and clear the menu item, undoing the pressed call.
	    this.main.stopTracking();
	    this.main.setFaceMenuItemSelected(keycode, false);
	    // The track button is deselected only when the menu is null or not visible, so an open
	    // menu keeps its button highlighted.
	    if ((this.main.faceMenuLayout == null) || (this.main.faceMenuLayout.getVisibility() != View.VISIBLE))
	      this.main.faceTrackButton.setSelected(false);
	  }
}
