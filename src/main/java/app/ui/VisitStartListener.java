/*
 * Handles a tap on a route row. When the device location is available it asks whether to start a
 * visit, and in every case it highlights the tapped row. On confirmation it reads the client name
 * and reference from the row's third and fourth cells. It may then check the distance to the
 * client against searchRadius. Finally it stamps the visit start, sets the action bar title and
 * marks a visit in progress. Any failed check re-enables tab 0 and does not start the visit.
 */
package app.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanterex.commerce.R;
import com.lanterex.commerce.RouteActivity;

import app.common.PrintHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VisitStartListener implements View.OnClickListener {
	public final RouteActivity activity;
	public final TableRow row;

	public VisitStartListener(RouteActivity activity, TableRow row) {
		this.activity = activity;
		this.row = row;
	}

	@Override
	public void onClick(View view) {
		RouteActivity a = this.activity;
		// If fetchLocation returns false, only a toast is shown, but the row highlight below still
		// runs.
		if (a.fetchLocation()) {
			AlertDialog.Builder b = new AlertDialog.Builder(a);
			b.setMessage("Ziyareti Başlat")
					.setPositiveButton("Tamam", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int o) {
							activity.enableTab(1);
							activity.nonVisitButton.setEnabled(false);
							// The defaults are set before parsing. If only the reference parse
							// fails, the name is kept, clientRef stays 0 and tvClName is not
							// updated.
							activity.clientRef = Integer.valueOf(0);
							activity.clientName = "";
							try {
								activity.clientName = ((TextView) row.getChildAt(2)).getText().toString().trim();
								activity.clientRef = Integer
										.parseInt(((TextView) row.getChildAt(3)).getText().toString().trim());
								((TextView) activity.findViewById(R.id.tvClName)).setText(activity.clientName);
							} catch (Exception e) {
							}
							// The GPS and distance checks run only when lineVisitAllowed is set.
							// Otherwise the visit starts with whatever coordinates are held.
							if (activity.lineVisitAllowed) {
								if (activity.lineVisitAllowed
										&& activity.coordinates.latitude == 0.0d
										&& activity.coordinates.longitude == 0.0d) {
									// Coordinates of exactly 0,0 are treated as having no GPS fix.
									PrintHelper.showToast(activity, "Gps Bilgileri Alınamadı! ");
									activity.enableTab(Integer.valueOf(0));
									return;
								} else {
									// A NumberFormatException from distanceToClient leaves
									// distance at 0, which the test rejects. With searchRadius
									// 100, a distance of 45.5 passes, while 0 or 150 fails.
									float distance = 0.0f;
									try {
										distance = activity.distanceToClient(activity.coordinates.latitude,
												activity.coordinates.longitude, activity.clientRef);
									} catch (NumberFormatException e) {
									}
									// A distance of 0, or one beyond searchRadius, fails. NaN also
									// fails, because the test is negated. In that case tab 0 is
									// re-enabled and the visit is not started.
									if (distance == 0.0f || !(distance <= activity.searchRadius)) {
										PrintHelper.showToast(activity, "Kapsam alanı dışındasınız ! (En az "
												+ String.valueOf(activity.searchRadius) + " Metre)");
										activity.enableTab(Integer.valueOf(0));
										return;
									}
								}
							}
							// The title shows the coordinates used, for example "Rut İşlemleri
							// [41.0:29.0]".
							ActionBar gps = activity.getActionBar();
							StringBuilder titleBuilder = new StringBuilder();
							gps.setTitle(titleBuilder.append("Rut İşlemleri [").append(activity.coordinates.latitude).append(":")
									.append(activity.coordinates.longitude).append("]").toString());
							activity.visitBeginDate = new Date();
							// visitBeginTime is what parseCompositeId returns for the current time
							// formatted as HH:mm:ss.
							activity.visitBeginTime = PrintHelper
									.parseCompositeId(new SimpleDateFormat("HH:mm:ss").format(new Date()));
							((EditText) activity.findViewById(R.id.etVisitContent)).setText("");
							// visitInProgress is set last, only after every check on this path has
							// passed.
							activity.visitInProgress = true;
						}
					}).setNegativeButton("Vazgeç", null).show();
		} else {
			PrintHelper.showToast(a, "Cihazın konumunu açtıktan sonra tekrar deneyiniz!");
		}
		// Runs right after the dialog opens, before the user answers. The previous row returns to
		// its stripe colour kept in its tag, and this row turns orange.
		TableRow t = activity.tableRow;
		// A row with no tag keeps its current colour.
		if (t != null && t.getTag() != null) {
			t.setBackgroundColor((Integer) t.getTag());
		}
		RouteActivity q = this.activity;
		q.tableRow = (TableRow) view;
		view.setBackgroundColor(Color.rgb(245, 92, 44));
	}
}
