/*
 * Finds the .txt files in the Opra/Document folder of external storage and shows their names
 * without the extension. When one is picked, it reads the file, strips the saved-document header
 * and passes the text and name to Documento through MainActivity's static fields. documenti and
 * the adapter's list are built in the same order, so a list position indexes the file directly.
 * The activity finishes after starting Documento.
 */
package com.raldanix.realtime.ocr;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists the documents that Documento saved; picking one opens it in Documento.
 */
public class MemoList extends ListActivity {

    /**
     * What Documento writes above the text of a saved document.
     */
    private static final String HEADER = "*** Powered by OPRA - RealTime OCR Android App***\n\n";
    File[] documenti;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Opra/Document");
        documenti = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".txt");
            }
        });
        // listFiles returns null when the folder is missing or unreadable; an empty array then
        // gives an empty list rather than a crash.
        if (documenti == null) {
            documenti = new File[0];
        }
        ArrayList<String> nomi = new ArrayList<String>();
        for (File documento : documenti) {
            // Removes the extension, e.g. "Memo.txt" becomes "Memo"; the filter guarantees the
            // suffix is there.
            nomi.add(documento.getName().substring(0, documento.getName().length() - ".txt".length()));
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, nomi));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File file = documenti[position];
        // The whole file is read into one array sized from its length. readFully throws if fewer
        // bytes arrive, and the catch turns that into the error toast.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), "Error! Document not opened", Toast.LENGTH_SHORT).show();
            return;
        }
        String testo = new String(bytes);
        // Only an exact header prefix is removed, so a file without it keeps all its text.
        MainActivity.nuovo_documento = testo.startsWith(HEADER) ? testo.substring(HEADER.length()) : testo;
        // The name comes from the list item, so it carries no extension.
        MainActivity.nome_documento = (String) l.getItemAtPosition(position);
        startActivity(new Intent(MemoList.this, Documento.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
