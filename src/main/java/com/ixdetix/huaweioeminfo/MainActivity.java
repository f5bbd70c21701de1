/*
 * Copies the device's oeminfo partition to a scratch folder with shell commands, scans the copy
 * for a fixed 16-byte header, and shows the name stored after it. A button press starts MakeDir,
 * whose completion starts GetFile, whose completion runs FindFile, GetSize and ReadName in that
 * order on the main thread. ReadName or any failure then starts RmFile to delete the scratch
 * folder. baseOffset and nameLength carry state between these steps, and the dialog field points
 * at the latest progress dialog.
 */
package com.ixdetix.huaweioeminfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.RandomAccessFile;

public class MainActivity extends Activity {
    private AdView adView;
    GetFile GF;
    MakeDir MD;
    RmFile RF;

    private final static String TAG = "myLogs";
    int nameLength = 0;
    /**
     * Offsets are relative to the header found by FindFile: the 4-byte name length sits 24 bytes
     * in, the name itself 512 bytes in.
     */
    int sizeOffset = 24;
    int baseOffset = 0;
    int nameOffset = 512;
    /**
     * Replaced on every StartDialog; StopDialog dismisses whichever one is current.
     */
    public ProgressDialog dialog;
    ImageView logo;
    Button start;
    TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        logo = findViewById(R.id.logo);
        logo.setImageResource(R.drawable.logo);

        start = findViewById(R.id.button);
        textView = findViewById(R.id.textView);
        textView.setText("PRESS GET LOCATION");
        View.OnClickListener oclStart = new View.OnClickListener() {
            public void onClick(View v) {
            // A fresh task per click, since an AsyncTask instance can run only once; this starts
            // the whole chain.
            MD = new MakeDir();
            MD.execute();
                }
            };
        start.setOnClickListener(oclStart);
        adView = findViewById(R.id.adView);
        requestAd();
        }



    private void requestAd() {
        if (adView != null) {
            // Relies on HInfoApp.app being set, which happens in Application.onCreate before any
            // activity is created.
            if (HInfoApp.app.isAdMobRemoved()) {
                adView.setVisibility(View.GONE);
            } else {
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("YOUR_TEST_DEVICE_ID")
                        .build();
                adView.loadAd(adRequest);
                adView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Scans the dumped partition in 16 KB steps for the OEM_INFO header
    private void FindFile(){
        // Compared against the spaced upper-case hex text built below, so its format must match
        // "%02X " after trimming.
        String expectedHeader = "4F 45 4D 5F 49 4E 46 4F 03 00 00 00 12 00 00 00";
        baseOffset = 0;
        // The loop runs while x is 1: a miss drops x to 0 so the increment brings it back to 1, a
        // match raises it past 2, and an exception leaves x unchanged so the loop ends after
        // reporting.
        for (int x=1;x<2;x++) {
            File file = new File("/storage/emulated/0/OEM/oem");
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {

                raf.seek(baseOffset);
                byte[] arr = new byte[16];
                raf.readFully(arr, 0, 16);


                StringBuilder sb = new StringBuilder();
                for (byte b : arr) {
                    sb.append(String.format("%02X ", b));
                }
                String valueOfHead = sb.toString().trim();

                if (expectedHeader.equals(valueOfHead)) {
                    x=x+2;
                    GetSize();
                } else {
                    // Headers are looked for only at 16 KB boundaries; after three misses the next
                    // read is at 49152. Reading past the end of the copy throws and ends the
                    // search.
                    baseOffset = baseOffset + 16384;
                    x=x-1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ShowNotSupported();
            }
        }
    }
    private void GetSize(){
        File file = new File("/storage/emulated/0/OEM/oem");
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(baseOffset+sizeOffset);
            byte[] sz= new byte[4];
            raf.readFully(sz);
            // Little-endian 32-bit value: bytes 10 01 00 00 give 16 + 1*256 = 272.
            nameLength = (sz[0]&0xFF) +(sz[1]&0xFF)*256 + (sz[2]&0xFF)*256*256 + (sz[3]&0xFF)*256*256*256;
            ReadName();
            }
        catch (Exception e ){
                e.printStackTrace();
                ShowNotSupported();
            }
    }
    private void ReadName(){
        File file = new File("/storage/emulated/0/OEM/oem");
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {

            raf.seek(baseOffset+nameOffset);
            // The whole name is read at once; a length larger than what remains in the file makes
            // readFully throw, which reports unsupported.
            byte[] arr = new byte[nameLength];
            raf.readFully(arr, 0, nameLength);
            String name = new String(arr);
            textView.setText("YOUR LOCATION: "+name);
            // The search dialog must close here because RmFile opens its own.
            StopDialog();
            RF = new RmFile();
            RF.execute();
        } catch (Exception e) {
            e.printStackTrace();
            ShowNotSupported();
        }


    }
    class MakeDir extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            StartDialog();
            dialog.setMessage("Making tmp dir...");
        }


        @Override
        protected Void doInBackground(Void... params) {
                        // Runs off the main thread; GetFile starts only after this returns.
                        Cmd.execsu("mkdir /storage/emulated/0/OEM");
                        return null;
            }
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            StopDialog();
            GF = new GetFile();
            GF.execute();

        }
    }


    class GetFile extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            StartDialog();
            dialog.setMessage("Reading partition...");
        }


        @Override
        protected Void doInBackground(Void... params) {
            // Takes the exec path when Cmd.isOpen() is true and execsu otherwise; both write the
            // partition copy that FindFile reads.
            if (Cmd.isOpen()) {
                Cmd.exec("dd if=/dev/block/platform/hi_mci.1/by-name/oeminfo of=/storage/emulated/0/OEM/oem");
            } else {
                Cmd.execsu("dd if=/dev/block/platform/hi_mci.1/by-name/oeminfo of=/storage/emulated/0/OEM/oem");
            }
            return null;
        }
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // The copy dialog is swapped for a new one that stays up through the search until
            // ReadName or ShowNotSupported dismisses it.
            StopDialog();
            StartDialog();
            dialog.setMessage("Reading partition...");
            FindFile();

        }
    }


    class RmFile extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            StartDialog();
            dialog.setMessage("Deleting tmp files...");
        }


        @Override
        protected Void doInBackground(Void... params) {
            if (Cmd.isOpen()) {
                // Deletes the whole scratch folder, partition copy included, after success or
                // failure alike.
                Cmd.exec("rm -r /storage/emulated/0/OEM");
            } else {
                Cmd.execsu("rm -r /storage/emulated/0/OEM");
            }

            return null;
        }
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            StopDialog();

        }
    }
    public void StartDialog(){
        // A new dialog overwrites the field each time, so an earlier one left open can no longer
        // be reached by StopDialog.
        dialog = new ProgressDialog(this);
        dialog.setMessage("Wait...");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }
    public void StopDialog(){
        dialog.dismiss();
    }
    // A failed read closes the progress dialog, deletes the copy and tells the user.
    private void ShowNotSupported(){
        StopDialog();
        RF = new RmFile();
        RF.execute();
        new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.dialog_title_huawei)
                .setMessage(R.string.dialog_only_for_huawei)
                .show();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both checks run on every selection, and the call to super runs afterwards whatever the
        // item.
        if (id == R.id.action_exit) {
            finish();
        }
        if (id == R.id.action_settings) {
            Intent intent = new Intent(MainActivity.this, about.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }


}
