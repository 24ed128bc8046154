/*
 * Shows the app's settings screen, built from the R.xml.settings resource. onCreate sets slider
 * minimums and hooks up listeners that pass changes on to Measure and MeasureFactory. It also
 * forces one-finger creation on when the device lacks multitouch, and shows the stored export
 * folder. The horizontal-text checkbox controls the auto-orientation checkbox, both when it
 * changes and on every resume. Folder picks come back through onActivityResult, which stores the
 * path and refreshes the matching FolderPreference.
 */
package com.ixlatec.dmeasures;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.graphics.MeasureFactory;
import com.ixlatec.dmeasures.util.FileUtil;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Each constant is a preference key that must equal a key in R.xml.settings, because
     * findPreference and SharedPreferences look values up by these strings. EXPORT_FILE_FORMAT
     * maps to "save_format", so its name and stored key differ.
     */
    public static final String DRAWING_SHOW_HELP = "drawing_show_help";
    public static final String ONEFINGER_CREATION = "onefinger_creation";
    public static final String PDF_PAPER_SIZE = "pdf_paper_size";
    public static final String ARROW_UNI_DIR_TEXT = "arrow_uni_dir_text";
    public static final String COPY_ORIGINAL = "copy_original";
    public static final String GALLERY_BUCKET = "gallery_bucket";
    public static final String SAVE_TO_SUBFOLDER = "save_to_subfolder";
    public static final String SELECTION_COLOR = "selection_color";
    public static final String CAMERA_FORCE_INSERT = "camera_force_insert";
    public static final String FORCED_SCALED_PHOTO = "forced_scaled_photo";
    public static final String PROF_ANNOTATIONS = "prof_annotations";

    public static final String DIMENSION_COLOR = "dimension_color";
    public static final String DIMENSION_SHADOW = "dimension_shadow";
    public static final String DIMENSION_THICKNESS = "dimension_thickness";
    public static final String DIMENSION_UNIT = "dimension_unit";
    public static final String DIMENSION_SUBTYPE = "dimension_subtype";
    public static final String DIMENSION_TYPE = "dimension_type";
    public static final String FREEHAND_QUALITY = "freehand_quality";

    public static final String TEXT_HORIZONTAL = "text_horizontal";
    public static final String TEXT_AUTO_ORIENTATION = "text_auto_orientation";

    public static final String EXPORT_FILE_FORMAT = "save_format";
    public static final String EXPORT_QUALITY_PDF = "export_quality_pdf";
    public static final String EXPORT_FOLDER = "export_folder";
    public static final String EXPORT_MEDIASCAN = "export_mediascan";
    public static final String MERGE_PDF_FOLDER = "merge_pdf_folder";

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        // This key has no constant here. The instanceof check skips the setup if the preference is
        // missing or of another type; instanceof is already false for null.
        Preference im = findPreference("export_quality");
        if(im != null && im instanceof SeekBarPreference) {
            ((SeekBarPreference)im).setMin(10);
        }

        im = findPreference(EXPORT_QUALITY_PDF);
        if(im != null && im instanceof SeekBarPreference) {
            ((SeekBarPreference)im).setMin(10);
        }

        // The minimum is 1, not 10 as for the export sliders, so freehand quality can never be set
        // to zero.
        im = findPreference(FREEHAND_QUALITY);
        if(im != null && im instanceof SeekBarPreference) {
            ((SeekBarPreference)im).setMin(1);
            // Changing quality resets Measure's point tolerance so later measures use the new
            // setting. Returning true lets the new value be saved.
            im.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Measure.resetPointTolerance();
                    return true;
                }
            });
        }

        // Devices without multitouch get one-finger creation checked and disabled, so the user
        // can't turn it off.
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
            im = findPreference(ONEFINGER_CREATION);
            if(im != null && im instanceof CheckBoxPreferenceExtendedSummary) {
                ((CheckBoxPreferenceExtendedSummary)im).setChecked(true);
                ((CheckBoxPreferenceExtendedSummary)im).setEnabled(false);
            }
        }

        // These casts have no null or type checks, unlike those above. The keys must exist with
        // these exact types, or onCreate throws.
        CheckBoxPreferenceExtendedSummary hText = (CheckBoxPreferenceExtendedSummary)findPreference(TEXT_HORIZONTAL);
        hText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the pending value, not yet saved, so the dependent checkbox follows
                // the new state rather than the one still in isChecked().
                boolean isChecked = (Boolean)newValue;
                updateTextAutoOrientation(isChecked);
                return true;
            }
        });

        FolderPreference fp = (FolderPreference)findPreference(EXPORT_FOLDER);
        // If no folder has been stored yet, the default save folder's absolute path is shown
        // instead.
        fp.setResultFolder(PreferenceManager.getDefaultSharedPreferences(this).getString(EXPORT_FOLDER, FileUtil.getDefaultSaveFolder().getAbsolutePath()));

        CheckBoxPreferenceExtendedSummary cbpfs = (CheckBoxPreferenceExtendedSummary)findPreference(PROF_ANNOTATIONS);
        cbpfs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value goes straight to MeasureFactory before it is saved.
                MeasureFactory.useProfessionalAnnotations((Boolean)newValue);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resyncs the dependent checkbox every time the screen returns, because its enabled state
        // is set only in code and is not stored.
        updateTextAutoOrientation();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code FolderPreference.PICK_FOLDER_RESULT is the folder chooser. The extra
        // EXTRA_PREF_KEY must name a FolderPreference for the cast below. A null or empty
        // RESULT_PATH leaves the stored folder unchanged.
        if (resultCode == RESULT_OK) {
            // Only the folder-chooser request code is handled; any other code, or a result other
            // than RESULT_OK, is ignored.
            switch(requestCode) {
            //Choose folder
            case FolderPreference.PICK_FOLDER_RESULT:
                //Get the preference associated with this activity
                String key = data.getStringExtra("EXTRA_PREF_KEY");
                Preference pref = findPreference(key);
                if(pref != null) {
                    //Get the result from the intent
                    String path = data.getStringExtra("RESULT_PATH");
                    //if there is a valid result
                    if(path != null && path.length() > 0) {
                        // commit() writes the change before setResultFolder refreshes the shown
                        // path, so the screen and the stored value match.
                        SharedPreferences.Editor ed = pref.getEditor();
                        ed.putString(key, path);
                        ed.commit();
                        //Update the preference view
                        ((FolderPreference)pref).setResultFolder(path);
                    }
                }
                break;
            }
        }
    }

    /**
     * Reads the horizontal-text checkbox's current state, then applies it through the overload
     * below.
     */
    protected void updateTextAutoOrientation() {
        CheckBoxPreferenceExtendedSummary hText = (CheckBoxPreferenceExtendedSummary)findPreference(TEXT_HORIZONTAL);
        boolean isChecked = hText.isChecked();
        updateTextAutoOrientation(isChecked);
    }

    /**
     * If horizontal text is on, auto orientation is unchecked and disabled. If it is off, auto
     * orientation is only enabled again and stays unchecked until the user checks it, so turning
     * horizontal text on and off leaves it false.
     */
    protected void updateTextAutoOrientation(boolean isChecked) {
        CheckBoxPreferenceExtendedSummary vText = (CheckBoxPreferenceExtendedSummary)findPreference(TEXT_AUTO_ORIENTATION);
        if(isChecked) {
            vText.setEnabled(false);
            vText.setChecked(false);
        } else {
            vText.setEnabled(true);
        }
    }
}
