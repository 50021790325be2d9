package de.renlalia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.TextView;

import de.renlalia.util.DownloadTask;

import java.text.DecimalFormat;

/**
 * Diese Klasse ist für das Herunterladen der aktuellen Daten verantwortlich.
 * </br>Vor dem Herunterladen wird der Benutzer auf die Größe der Datei hingewiesen</br>
 * Danach wird der Fortschritt des Downloads angezeigt
 */
public class DownloadDataActivity extends Activity {
  // Zurzeit anzuzeigender Inhalt
  private String ivHeader;
  private String ivFooter;

  // Inhalte für die UI
  private TextView ivTextView1;
  private TextView ivTextView2;

  private Handler ivHandler;
  private Runnable ivUpdateResults;

  /** zu ladende Dateigröße */
  private long ivFilesize;
  /** boolean, ob der Benutzer diesen Screen verlassen darf */
  private boolean ivBackAllowed;
  /** URL zum Download */
  private String ivURL;

  private void showConfirmDialog() {
    // AlertDialog bauen und initialisieren
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
    alertDialog.setTitle("");
    // Integer division gives whole kilobytes, rounded down. For example, 1536000 bytes shows as
    // 1500KB, and any size under 1024 bytes shows as 0KB.
    alertDialog.setMessage("Es liegt ein Update zum Download bereit.\n" +
        "Es werden ca. " + ivFilesize / 1024 + "KB geladen.");

    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface arg0, int arg1) {
        // Prüfen, ob SD-Karte verfügbar ist
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
          // Download starten
          downloadPackage();
        } else {
          // SD Karte ist nicht vorhanden, Warnung zeigen und App beenden
          showSDCardErrorDialog();
        }

      }
    });
    // Dialog anzeigen
    alertDialog.show();
  }

  /**
   * zeigt einen Fehler an, wenn keine SD-Karte vorhanden ist
   */
  private void showSDCardErrorDialog() {
    // AlertDialog bauen und initialisieren
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
    alertDialog.setTitle("");
    alertDialog
        .setMessage("Leider ist keine SD-Karte im System vorhanden.\n" +
            "Aufgrund der großen Datenmenge kann die App nur mit installierter SD-Karte benutzt werden.");
    // Beenden-Button einstellen
    alertDialog.setPositiveButton("Beenden", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface arg0, int arg1) {
        // App beenden
        setResult(Activity.RESULT_OK);
        finish();
      }
    });

    // Dialog anzeigen
    alertDialog.show();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Oberfläche einbinden
    setContentView(R.layout.download);

    // Vollbild aktivieren
    getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // The screen starts locked so the user cannot leave while the confirmation or the download is
    // pending.
    ivBackAllowed = false;

    // The Handler is created in onCreate and is therefore bound to the UI thread's looper.
    ivHandler = new Handler();
    ivUpdateResults = null;

    // GUI-Elemente holen
    ivTextView1 = (TextView) findViewById(R.id.textView1);
    ivTextView2 = (TextView) findViewById(R.id.textView2);

    // Die übergebene Dateigröße speichern
    ivFilesize = this.getIntent().getExtras().getLong("filesize");
    // URL für den Download speichern
    ivURL = this.getIntent().getExtras().getString("url");

    // Bestätigungs-Dialog anzeigen
    showConfirmDialog();
  }

  /**
   * Aktualisiert die Ansicht
   */
  private void updateResultsInUi() {

    ivTextView1.setText(ivHeader);
    ivTextView2.setText(ivFooter);
  }

  /**
   * Startet den Download der Daten
   */
  private void downloadPackage() {
    try {
      // This runs on the UI thread, since it is reached only from dialog button callbacks.
      ivTextView1.setText("Herunterladen...");

      // Runnable für Update des GUIs definieren
      ivUpdateResults = new Runnable() {
        @Override
        public void run() {
          updateResultsInUi();
        }
      };

      // Echten und steuerbaren Fortschrittsdialog erzeugen
      ProgressDialog mProgressDialog = new ProgressDialog(this);
      mProgressDialog.setIndeterminate(false);
      mProgressDialog.setMax(100);
      mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

      // Download über einen AsyncTask starten
      DownloadTask downloadFile = new DownloadTask(this, ivFilesize);
      // The task receives this activity and reports back through update, downloadFinished and
      // downloadFailed. Each call starts a new task, so every retry downloads from the beginning.
      downloadFile.execute(new String[] { ivURL });

    } catch (Exception e) {
      System.out.println("test");
    }
  }

  /**
   * Wird vom AsyncTask aufgerufen, nachdem der Download erfolgreich war
   */
  public void downloadFinished() {
    // Zurück-Taste des Handys wird freigegeben
    ivBackAllowed = true;

    // Activity mit ResultCode 0 beenden
    setResult(Activity.RESULT_CANCELED);
    // On success the activity returns RESULT_CANCELED (0), while declining a retry or lacking an
    // SD card returns RESULT_OK (-1). The caller tells the outcomes apart by exactly these codes,
    // so swapping them changes its behaviour.
    finish();
  }

  /**
   * Wird vom AsyncTask aufgerufen, wenn der Download nicht erfolgreich war
   */
  public void downloadFailed() {
    // Dialog darf nur im UI-Thread angezeigt werden!
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        // AlertDialog bauen und Argumente setzen
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(DownloadDataActivity.this);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setTitle("");
        alertDialog
            .setMessage("Der Download konnte nicht erfolgreich beendet werden.\nErneut versuchen?");

        // Mit Nein-Button wird die App beendet
        alertDialog.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface arg0, int arg1) {
            // Resultcode -1
            setResult(Activity.RESULT_OK);
            finish();
          }
        });

        // Mit Ja-Button wird der Download noch einmal durchgeführt
        alertDialog.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface arg0, int arg1) {
            // Prüfen, ob SD-Karte verfügbar ist
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
              // Download starten
              downloadPackage();
            } else {
              // SD Karte ist nicht vorhanden, Warnung zeigen und App beenden
              showSDCardErrorDialog();
            }
          }
        });
        // Dialog im UI-Thread anzeigen
        alertDialog.show();
      }
    });

  }

  /**
   * Wird vom AsyncTask aufgerufen, um die Fortschrittsanzeige zu aktualisieren
   * 
   * @param aProgress Zahl des Fortschritts in %
   * @param aSize Dateigröße in Bytes
   */
  public void update(int aProgress, double aSize) {
    // The pattern prints at most two decimals and drops trailing zeros. For example, 3670016 bytes
    // gives "3.5" MB and 5242880 bytes gives "5" MB.
    DecimalFormat decimalFormat = new DecimalFormat("###.##");
    ivTextView2.setText(aProgress + " Prozent von "
        + decimalFormat.format(aSize / 1024 / 1024) + " MB");
  }

  @Override
  public void onBackPressed() {
    // Nur wenn Zurück-Taste freigegeben wurde, App beenden
    if (ivBackAllowed) {
      // Back is passed on only after downloadFinished has set the flag. Since that method finishes
      // the activity anyway, the back key stays blocked for the whole dialog and download phase.
      super.onBackPressed();
    }
  }

}
