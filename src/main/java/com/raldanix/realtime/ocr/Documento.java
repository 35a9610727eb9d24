/*
 * Hosts the screen where recognized text is edited, saved as a text file, exported as a
 * single-page PDF, shared as plain text, deleted or replaced by a new empty document. The text and
 * its name are passed in and out through the static MainActivity.nuovo_documento and
 * MainActivity.nome_documento fields, so edits survive after this activity finishes. The PDF
 * export, new-document and open-list actions are gated by a "pagato" flag in the "SALVATAGGI"
 * preferences. When the flag is false, an in-app purchase flow is started, and the field tipo
 * records which action to resume once the purchase listener runs.
 */
package com.raldanix.realtime.ocr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.raldanix.realtime.ocr.util.IabHelper;
import com.raldanix.realtime.ocr.util.IabResult;
import com.raldanix.realtime.ocr.util.Inventory;
import com.raldanix.realtime.ocr.util.Purchase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Documento extends Activity  {
    /**
     * Holds which gated action ("condividi", "nuovo" or "apri") started the purchase flow; the
     * purchase listener reads it to resume that action, and it stays empty until a gated button is
     * tapped.
     */
    String tipo="";
    /**
     * Set by dividi: true when the text was cut into more than one chunk, false otherwise.
     */
    boolean testodiviso=false;
    /**
     * Set by dividi to the number of full 4600-character blocks plus one.
     */
    int numeropagine=0;
    EditText editText;
    EditText documentName;
    /**
     * Name of the preferences file; the code below repeats the same literal "SALVATAGGI" instead
     * of this constant, so both must change together.
     */
    public static final String MY_PREFS_NAME = "SALVATAGGI";
    /**
     * Cached copy of the "pagato" preference; each gated button reloads it, because the purchase
     * listener may have written the preference since onCreate ran.
     */
    boolean PAGATO=false;

    IInAppBillingService mService;

    Intent serviceIntent;
    /**
     * Product id passed to every purchase launch and compared against the returned purchase in
     * mPurchaseFinishedListener.
     */
    static final String ITEM_SKU ="id_full_opra01";
    private static final String TAG = "com.raldanix.ocr.billing";
    IabHelper mHelper;
    private IabHelper buyHelper;
    protected static final int BUY_REQUEST_CODE = 1;
    private Purchase purchase;

    /**
     * Runs when a launchPurchaseFlow started by a gated button finishes. A failed result whose
     * static IabHelper.giapagato is set counts as already owned: the flag is stored and the action
     * named by tipo runs at once. A successful purchase of ITEM_SKU only stores the flag and shows
     * a toast, so the user must tap the button again. A successful result for any other SKU does
     * nothing.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                // The failure path is treated as "already bought" only when the helper has set
                // giapagato; otherwise the user just sees the buy prompt.
                if (IabHelper.giapagato) {
                    SharedPreferences.Editor editor = getSharedPreferences("SALVATAGGI", MODE_PRIVATE).edit();
                    editor.putBoolean("pagato", true);
                    editor.apply();
                    // These three branches repeat the PAYATO-true bodies of the share, new and
                    // open buttons, so a change to one gated action must be made in both places.
                    if (tipo.equals("condividi")) {
                        ArrayList<String> testi = dividi();
                        stringtopdf(editText.getText().toString(), testi);
                    } else if (tipo.equals("nuovo")) {
                        writeToFileTxt();
                        nuovodocumento();
                        Toast tost = Toast.makeText(getApplicationContext(), "New document created", Toast.LENGTH_SHORT);
                        tost.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                        tost.show();
                    } else if (tipo.equals("apri")) {
                        Intent documento = new Intent(Documento.this, MemoList.class);
                        startActivity(documento);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    }
                } else {
                    Toast tost = Toast.makeText(getApplicationContext(), "Buy full version to use this feature.", Toast.LENGTH_SHORT);
                    tost.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    tost.show();
                }
                    } else if (purchase.getSku().equals(ITEM_SKU)) {
                SharedPreferences.Editor editor = getSharedPreferences("SALVATAGGI", MODE_PRIVATE).edit();
                editor.putBoolean("pagato", true);
                editor.apply();
                Toast tost = Toast.makeText(getApplicationContext(), "Great! You can now use this feature!", Toast.LENGTH_SHORT);
                tost.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                tost.show();
            }
              }
    };


    /**
     * On a successful inventory query, consumes the owned ITEM_SKU purchase through
     * mConsumeFinishedListener. Any exception thrown while fetching or consuming the purchase is
     * silently ignored.
     */
    IabHelper.QueryInventoryFinishedListener
            mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (!result.isFailure()) {
                try {
                    mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU), mConsumeFinishedListener);
                } catch (Exception e) {
                }
            }
        }
    };




    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Removes the status bar before the layout is inflated so the document view fills the
        // screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.document);
        View rootLayout = findViewById(R.id.Document);
        rootLayout.setBackgroundColor(Color.BLACK);

        String base64EncodedPublicKey="YOUR_BASE64_ENCODED_PUBLIC_KEY";
        // Billing setup is asynchronous; its result is only logged, and the purchase launches
        // below rely on the helper having finished setup by the time a button is tapped.
        mHelper = new IabHelper(this,base64EncodedPublicKey );
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    Log.d(TAG, "Setup eseguito correttamente" + result);
                } else {
                    Log.d(TAG, "Setup fallito"  + result);
                }
            }
        });

        SharedPreferences.Editor editor = getSharedPreferences("SALVATAGGI", MODE_PRIVATE).edit();
        SharedPreferences prefs = getSharedPreferences("SALVATAGGI", MODE_PRIVATE);
        // Initial read of the purchase flag; it is re-read on each gated click.
        PAGATO=prefs.getBoolean("pagato", false);



        // Asks for storage access up front, because the save, delete and PDF paths all work under
        // external storage.
        verifyStoragePermissions(this);

        editText = findViewById(R.id.editText);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setGravity(Gravity.TOP);
        editText.setVerticalScrollBarEnabled(true);
        editText.setSingleLine(false);
        // Loads whatever text the previous screen left in the shared static field; nothing is read
        // from disk here.
        editText.setText(MainActivity.nuovo_documento, TextView.BufferType.EDITABLE);
        // While a finger is on the editor, the parent is told not to steal the gesture, so the
        // multi-line text scrolls itself instead of its scrolling container. The request is
        // released on ACTION_UP. Returning false lets the EditText still handle the touch normally
        // (cursor, selection).
        editText.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v,MotionEvent event)
            {
                if (v.getId() == R.id.editText)
                {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK)
                    {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });

        documentName = findViewById(R.id.nome_documento);
        documentName.setText(MainActivity.nome_documento, TextView.BufferType.EDITABLE);


        // A document with no name gets "Document_" plus a timestamp in yyyyMMdd_HHmmss form, which
        // is also the file name used later by save, delete and PDF export.
        if(documentName.getText().toString().equals(""))
        {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
            documentName.setText("Document_" + timeStamp);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        ImageButton share = findViewById(R.id.Share);
        ImageButton salva = findViewById(R.id.Save);
        final ImageButton nuovo = findViewById(R.id.New);
        ImageButton apri = findViewById(R.id.Open);
        ImageButton elimina = findViewById(R.id.Delete);
        ImageButton ritorna = findViewById(R.id.Return);


        // Return button: copies the current text and name into MainActivity's static fields and
        // closes. The "Text Saved!" toast refers to that copy only; no file is written here.
        ritorna.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            { OcrCaptureActivity.backButtonCount=0;
                MainActivity.nuovo_documento= editText.getText().toString();
                MainActivity.nome_documento=documentName.getText().toString();
                Toast tost=Toast.makeText(getApplicationContext(),"Text Saved!", Toast.LENGTH_SHORT);
                tost.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                tost.show();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();

            }
        });

        share.setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                // Index 0 of this list is the gated PDF export and index 1 is the free plain-text
                // share; the which checks below depend on this order.
                final CharSequence items[] = {"PDF", "Other"};
                AlertDialog.Builder builder = new AlertDialog.Builder(Documento.this);
                builder.setTitle("Export");
                builder.setItems(items, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == 0)
                        {
                            tipo="condividi";
                            SharedPreferences.Editor editor = getSharedPreferences("SALVATAGGI", MODE_PRIVATE).edit();
                            SharedPreferences prefs = getSharedPreferences("SALVATAGGI", MODE_PRIVATE);
                            // Re-read here because a purchase completed since onCreate only
                            // updates the preference, not the PAGATO field.
                            PAGATO = prefs.getBoolean("pagato", false);

                            if (PAGATO) {

                                // dividi also updates testodiviso and numeropagine; the PDF itself
                                // is built from the full editor text passed as the first argument.
                                ArrayList<String> testi = dividi();
                                stringtopdf(editText.getText().toString(), testi);
                            } else {

                                    try {
                                        // Without an active connection, the purchase flow is not
                                        // started and only a toast is shown; tipo stays set to
                                        // "condividi".
                                        if (!isNetworkAvailable())
                                        {
                                            Toast tost=Toast.makeText(getApplicationContext(),"Turn on Internet connection before proceeding", Toast.LENGTH_SHORT);
                                            tost.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                                            tost.show();
                                        }
                                        else
                                            {
                                            // The request code 10001 comes back through
                                            // onActivityResult, where mHelper handles it and then
                                            // calls mPurchaseFinishedListener.
                                            mHelper.launchPurchaseFlow(Documento.this, ITEM_SKU, 10001,
                                                    mPurchaseFinishedListener, "purchasetoken");
                                            }

                                    } catch (Exception e)
                                    {

                                    }

                            }
                            }
                        else if (which == 1)
                        {
                            // The plain-text share also stores the current text in the shared
                            // fields, so the document survives if the chooser leaves this
                            // activity.
                            MainActivity.nuovo_documento= editText.getText().toString();
                            MainActivity.nome_documento=documentName.getText().toString();
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            // The shared text is the editor content with a banner line in front;
                            // the local file and the editor are not changed.
                            sendIntent.putExtra(Intent.EXTRA_TEXT, "**Powered by OPRA - RealTime OCR** \n"+MainActivity.nuovo_documento);
                            sendIntent.setType("text/plain");
                            startActivity(sendIntent);
                        }
                    }
                });
                builder.show();
            }

        });

        elimina.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                // Deletion goes through a confirmation dialog; Elimina runs only when the user
                // taps "Yes".
                DeleteDialog().show();


            }
        });

        nuovo.setOnClickListener(new View.OnClickListener()
                                 {
                                     @Override
                                     public void onClick(View view)
                                     {
                                         // Set before the paid check so that, if a purchase is
                                         // needed, the listener knows to save the current text and
                                         // then start a new document.
                                         tipo="nuovo";
                                         SharedPreferences.Editor editor = getSharedPreferences("SALVATAGGI", MODE_PRIVATE).edit();
                                         SharedPreferences prefs = getSharedPreferences("SALVATAGGI", MODE_PRIVATE);
                                         PAGATO=prefs.getBoolean("pagato", false);
                                         if(PAGATO)
                                         {
                                             // The current text is written to disk before
                                             // nuovodocumento clears it; reversing these two calls
                                             // would save an empty file under the new timestamp
                                             // name.
                                             writeToFileTxt();
                                             nuovodocumento();
                                             Toast tost = Toast.makeText(getApplicationContext(), "New document created", Toast.LENGTH_SHORT);
                                             tost.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                             tost.show();
                                                                                 }


                                         else
                                             {


                                             try {
                                                 if (!isNetworkAvailable())
                                                 {
                                                     Toast tost=Toast.makeText(getApplicationContext(),"Turn on Internet connection before proceeding", Toast.LENGTH_SHORT);
                                                     tost.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                                                     tost.show();
                                                 }
                                                 else
                                                     {
                                                     mHelper.launchPurchaseFlow(Documento.this, ITEM_SKU, 10001,
                                                             mPurchaseFinishedListener, "purchasetoken");
                                                     }

                                             } catch (Exception e)
                                             {

                                             }

                                                }

                                     }

                                 }

        );

        salva.setOnClickListener(new View.OnClickListener()
                                 {
                                     @Override
                                     public void onClick(View view)
                                     {
                                         // Saving is not gated and may be used without the
                                         // purchase flag.
                                         writeToFileTxt();
                                     }

                                 }

        );

        apri.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        // Marks the open-list action as pending for the purchase
                                        // listener.
                                        tipo="apri";
                                        SharedPreferences.Editor editor = getSharedPreferences("SALVATAGGI", MODE_PRIVATE).edit();
                                        SharedPreferences prefs = getSharedPreferences("SALVATAGGI", MODE_PRIVATE);
                                        PAGATO=prefs.getBoolean("pagato", false);

                                        if(PAGATO)
                                        {
                                            // Opens the saved-documents list and finishes this
                                            // activity; unlike the return button, the current text
                                            // is not copied into MainActivity's fields first.
                                            Intent documento = new Intent(Documento.this, MemoList.class);
                                            startActivity(documento);
                                            overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out);
                                            finish();
                                        }
                                       else
                                        {


                                            try {
                                                if (!isNetworkAvailable())
                                                {
                                                    Toast tost=Toast.makeText(getApplicationContext(),"Turn on Internet connection before proceeding", Toast.LENGTH_SHORT);
                                                    tost.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                                                    tost.show();
                                                }
                                                else
                                                {
                                                    mHelper.launchPurchaseFlow(Documento.this, ITEM_SKU, 10001,
                                                            mPurchaseFinishedListener, "purchasetoken");
                                                }

                                            } catch (Exception e)
                                            {

                                            }


                                        }

                                    }

                                }

        );

    }

/**
 * Reports whether any network is active and connected; getActiveNetworkInfo returns null when
 * there is none, which counts as offline.
 */
private boolean isNetworkAvailable() {
    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // The billing helper gets first chance at every result so it can finish the purchase flow
        // it started; results it does not claim go to the default handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {

            if (result.isSuccess())
            {

            }
            else
            {

            }
        }
    };

    /**
     * Queries the inventory asynchronously; mReceivedInventoryListener then consumes the purchase.
     * Exceptions raised while starting the query are dropped.
     */
    public void consumeItem()
    {
        try {
            mHelper.queryInventoryAsync(mReceivedInventoryListener);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onBackPressed()
     {
         // Back press does the same as the return button: it copies the text and name into the
         // shared fields, shows a toast and finishes, with the fade transition applied after
         // finish().
         OcrCaptureActivity.backButtonCount = 0;
         MainActivity.nuovo_documento = editText.getText().toString();
         MainActivity.nome_documento = documentName.getText().toString();
         Toast tost = Toast.makeText(getApplicationContext(), "Text Saved!", Toast.LENGTH_SHORT);
         tost.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
         tost.show();
         finish();
         overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // Only the storage request code is handled. grantResults[0] matches the first
            // requested permission, READ_EXTERNAL_STORAGE, so that is the grant this toast
            // reports.
            case REQUEST_EXTERNAL_STORAGE:
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(getApplicationContext(), "Permission granted", Toast.LENGTH_SHORT).show();
                }
                else
                    {
                    Toast.makeText(getApplicationContext(), "Permission denied", Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both read and write access are requested together, with the read permission first.
     */
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * Static so any activity can call it. Only WRITE_EXTERNAL_STORAGE is checked; if it is
     * missing, both storage permissions are requested, and the answer arrives in
     * onRequestPermissionsResult.
     */
    public static void verifyStoragePermissions(Activity activity)
    {

        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Flattens the editor text to one line, puts a banner line in front and cuts the result into
     * 4600-character chunks. Example: a 10000-character result gives 10000/4600 = 2 full blocks,
     * chunks [0,4600), [4600,9200) and [9200,10000), and numeropagine 3. Text shorter than 4600
     * characters returns an empty list with testodiviso false.
     */
    public ArrayList<String> dividi()
    {
        String testo= editText.getText().toString();
        // Line breaks become spaces, so the chunk boundaries ignore the original line structure.
        testo=testo.replace("\n", " ");
        testo=testo.replace("\r"," ");
        testo="*** Powered by OPRA - RealTime OCR Android App***\n"+testo;

        int numerocaratteri=testo.length();
        // The division is done on ints before the result is widened to float, so the value is
        // already floored and Math.round does not change it; 9199/4600 gives 1, not 2.
        float numeroblocchinonintero =numerocaratteri/4600;
        int numeroblocchi =Math.round( numeroblocchinonintero);
        numeropagine=numeroblocchi+1;
        ArrayList<String> array=new ArrayList<String>();
        if (numeroblocchi>=1)
        {
            testodiviso=true;
            for(int i=0;i<numeroblocchi;i++)
            {
                int inizio=i*4600;
                int fine=inizio+4600;
                array.add(testo.substring(inizio, fine));
            }
            // The last chunk takes the remainder. When the length is an exact multiple of 4600
            // (for example 9200), it is an empty string.
            array.add(testo.substring(numeroblocchi*4600, numerocaratteri));


        }
        else
            {
                testodiviso=false;
                array.clear();
        }
        return array;

    }

    /**
     * Estimates how many printed lines the text needs, assuming about 90 characters per line, for
     * sizing the PDF page. The count starts at 1. Each line shorter than 90 characters adds 1, and
     * a longer line adds length/90 + 1. Example: lines of 10 and 200 characters give 1 + 1 + (2 +
     * 1) = 5.
     */
    public  int Conteggio( String data)
    {
        int righe=1;

        // Splits on the platform line separator ("\n" on Android), so a "\r" on its own is not
        // treated as a line break here, unlike the split in stringtopdf.
        String[] lines = data.split(System.getProperty("line.separator"));
        final int[] count = new int[lines.length];
        int i = 0;
        for (String line : lines)
        {
            // number of characters in this line
            count[i] = line.toCharArray().length;

            i++;
        }

        for(int count1 : count)
        {
           // A line of exactly 90 characters takes the else branch and counts as 90/90 + 1 = 2
           // lines.
           if(count1 < 90)
            {
            righe = righe + 1;
            }

           else
           {
               righe = righe + count1 / 90 + 1;
           }
        }

        return righe;
    }


    /**
     * Renders the whole text onto one PDF page in Opra/PDF under external storage, then opens it
     * in a PDF viewer. The page is 612 points wide and 21 points tall per line estimated by
     * Conteggio, so a 5-line estimate gives a 612 x 105 page. Text that wraps to more lines than
     * the estimate is cut off at the bottom edge.
     */
    public void stringtopdf(String data, ArrayList<String> testi)
    {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        path=path+"/Opra/PDF";
        File directory = new File(path);
        if (!directory.exists())
        {
            // Creates the whole folder chain if needed; the result is not checked, so a failure
            // shows up later as an exception when the file is written.
            directory.mkdirs();
        }



        PdfDocument document = new PdfDocument();

        TextPaint textPaint = new TextPaint();

        textPaint.setColor(Color.BLACK);
        // A text size of 17 sits under the 21 points per line allowed in the page height, leaving
        // room for line spacing.
        textPaint.setTextSize(17);

        textPaint.setTextAlign(Paint.Align.LEFT);
        Typeface textTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        textPaint.setTypeface(textTypeface);


        int numerodirighe = Conteggio(data);
        String[] lines = data.split("\r\n|\r|\n");

        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(612,
                (21 * numerodirighe), 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);

        // Each line is indented by two spaces, and the extra leading newline leaves a blank top
        // margin. That extra line is not counted in numerodirighe.
        data=data.replace("\n", "\n  ");
        data=data.replace("\r", "\r  ");
        data="\n  "+data;

        // StaticLayout wraps lines to the page canvas width, so long lines break here; Conteggio
        // only estimates the height for that wrapping.
        StaticLayout textLayout = new StaticLayout(data, textPaint,page.getCanvas().getWidth(),
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);


        textLayout.draw(page.getCanvas());

        document.finishPage(page);



        // Uses the name exactly as entered in the name field; an existing PDF with that name is
        // overwritten.
        File file = new File(directory, documentName.getText().toString()+".pdf");


        try
            {
            try (FileOutputStream mFileOutStream = new FileOutputStream(file)) {
                document.writeTo(mFileOutStream);
                mFileOutStream.flush();
            }
            Toast tost=Toast.makeText(getApplicationContext(),"Successfully created file!\nPath: "+path+"/"+ documentName.getText().toString()+".pdf", Toast.LENGTH_LONG);
            tost.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
            tost.show();
            if(Build.VERSION.SDK_INT>=24)
            {
                try{
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            // Throws if no app handles PDFs; that lands in the catch below, after the file has
            // already been written.
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf"));
        }
        catch(Exception e)
        {
            Log.v("log_tag", e.toString());
            Toast.makeText(getApplicationContext(), "Error! " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // Runs after both a successful write and a caught failure, releasing the PdfDocument's
        // native resources.
        document.close();

    }

    /**
     * Deletes the .txt file that matches the current name in Opra/Document, then always clears the
     * editor through nuovodocumento, even when no such file existed or the delete failed. A
     * missing file produces no toast.
     */
    public void Elimina()
    {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Opra/Document/"+documentName.getText().toString()+".txt";
        File file = new File(path);
        if(file.exists())
        {
            if(file.delete())
            {
                Toast tost=Toast.makeText(getApplicationContext(),"Document deleted!", Toast.LENGTH_SHORT);
                tost.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                tost.show();

            }
            else
                {
                  Toast tost=Toast.makeText(getApplicationContext(),"Error! Document not deleted!", Toast.LENGTH_SHORT);
                  tost.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                  tost.show();

            }

        }

        nuovodocumento();


    }

    /**
     * Gives the editor a new timestamped name and empty text, and mirrors both into MainActivity's
     * static fields so the calling screen also sees the reset document.
     */
    public void nuovodocumento()
    {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
        documentName.setText("Document_" + timeStamp);
        editText.setText("");
        MainActivity.nuovo_documento=editText.getText().toString();
        MainActivity.nome_documento=documentName.getText().toString();
    }

    /**
     * Writes the editor text to "<name>.txt" in Opra/Document, with a banner line and a blank line
     * in front. FileWriter without append replaces any existing file with the same name. Only
     * IOException is caught here and reported with a toast.
     */
    private void writeToFileTxt()
    {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        path=path+"/Opra/Document";
        File directory = new File(path);
        if (!directory.exists())
        {
            directory.mkdirs();
        }

        File file = new File(directory, documentName.getText().toString()+".txt");

        try
        {
            String testo= editText.getText().toString();
            testo="*** Powered by OPRA - RealTime OCR Android App***\n"+"\n"+testo;
            // try-with-resources closes the writer even when append or flush throws, and the
            // IOException then reaches the catch below.
            try (FileWriter writer = new FileWriter(file)) {
                writer.append(testo);
                writer.flush();
            }
            Toast tost=Toast.makeText(getApplicationContext(),"Document Saved!", Toast.LENGTH_SHORT);
            tost.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
            tost.show();
        }
        catch (IOException e)
        {
            Toast tost=Toast.makeText(getApplicationContext(),"Error! Document not created", Toast.LENGTH_SHORT);
            tost.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
            tost.show();

        }
    }




    /**
     * Builds a confirmation dialog but does not show it; the caller calls show(). "Yes" deletes
     * the file and resets the document, and "No" only closes the dialog.
     */
    private AlertDialog DeleteDialog()
    {


        return new AlertDialog.Builder(this)
                .setTitle("Delete")
                .setMessage("Are you sure you want to delete this document?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Elimina();
                        dialog.dismiss();
                    }

                })

                .setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {

                        dialog.dismiss();

                    }
                })

                .create();

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }




    }
