package com.lansalix.tongcheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lansalix.tongcheng.utils.UpdateManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppTestBase {
	@Test
	public void newerVersionDownloadsAndOpensTheInstaller() {
		backend.release("1.3", "修复了一些问题");
		launch();
		// The activity from the second launch is the one whose started activities are checked
		// below.
		BaseActivity activity = launch();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("修复了一些问题", shadowOf(notice).getMessage().toString());
		// Accepting the notice leads to the APK fetch from the static host; the wait ends once the
		// installer intent has been started.
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		View progress = shadowOf(download).getView();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals("tongcheng-1.3.apk", apk.getName());
		assertEquals(64 * 1024, apk.length(), 64);
		assertTrue(backend.calls.contains("https://static.company.example/tongcheng-1.3.apk"));
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.update_progress)).getProgress());
		assertEquals("100%", ((TextView) progress.findViewById(R.id.update_progress_text)).getText().toString());
		assertTrue(!download.isShowing());
	}

	@Test
	public void sameVersionOrErrorReplyShowsNoDialog() {
		BaseActivity activity = launch();
		// No release is published yet, so the backend answers the update call with err 1 and "no
		// release".
		UpdateManager.getUpdateManager().checkAppUpdate(activity, true);
		waitFor(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		// Clearing the toasts keeps the next wait from passing on the first check's toast.
		ShadowToast.reset();
		backend.release("1.2", "当前版本");
		UpdateManager.getUpdateManager().checkAppUpdate(activity, true);
		waitFor(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
