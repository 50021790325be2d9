/*
 * Non-cancelable progress dialog with a fixed title that shows two text lines from the
 * loadingdialog layout.
 */
package de.renlalia.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.renlalia.app.R;

public class LoadingDialog extends Dialog implements android.view.View.OnClickListener
{
    public LoadingDialog(Context context)
    {
        super(context, R.style.Dialog);
        // Back presses cannot close it, so code must call dismiss.
        setCancelable(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loadingdialog);
        setTitle("Aktualisierung läuft...");
    }

    public void setText1(String aText)
    {
        // findViewById returns null until onCreate has set the content view, so text set before
        // the dialog is first shown is dropped.
        TextView view = (TextView) findViewById(R.id.loadingdialog_zeile1);

        if (view != null)
            view.setText(aText);
    }

    public void setText2(String aText)
    {
        TextView view = (TextView) findViewById(R.id.loadingdialog_zeile2);

        if (view != null)
            view.setText(aText);
    }

    /**
     * Click handler with no effect.
     */
    public void onClick(View v)
    {
    }
}
