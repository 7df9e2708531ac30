/*
 * Lets the user pick the app language from a two-row list, English and German, with a check image
 * on the row that matches the current default locale. Tapping an unmarked row saves that language
 * code under the "language" key and restarts the current activity. Tapping the marked row does
 * nothing. The list adapter is created once in onResume() and only gets its item count reset on
 * later resumes.
 */
package com.PrivoBex.SoundBooster;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.maxhaust.maxhaust.maxhaust.R;

import java.util.Locale;

public class LanguageFragment extends android.support.v4.app.Fragment {
    private View rootView;
    private ItemListAdapter adapter;
    private ItemListAdapter.ItemViewHolder selectedHolder;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        rootView = inflater.inflate( R.layout.recycler_view_fragment, container, false );

        String title = AppDelegate.getCurrentActivity().getResources().getString( R.string.set_language );
        AppDelegate.setupToolbar( rootView, title, true );

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if ( adapter == null ) {
            // Created once, so returning to the fragment keeps the same adapter and listener and
            // only resets the item count.
            adapter = new ItemListAdapter( rootView, 2, 4, gridListener );
        } else {
            adapter.setItemCount( 2 );
        }
    }

    private ItemListAdapter.ItemListener gridListener = new ItemListAdapter.ItemListener() {
        @Override
        public boolean onEditModeChanged( boolean editing, boolean animated ) {
            return false;
        }

        @Override
        public void onItemBound( ItemListAdapter.ItemViewHolder viewHolder, int position ) {
            viewHolder.labelTitle.setText( languageName( position ) );
            // Cleared first because a recycled holder may still show the check from another row.
            viewHolder.accessoryImage.setImageDrawable( null );

            String appLanguage = Locale.getDefault().getLanguage();
            // Row 0 is marked for English and row 1 for German; any other locale, e.g. "fr",
            // passes both tests and every bound row is marked.
            if ( appLanguage.equals( "en" ) && position != 0 ) {
                return;
            } else if ( appLanguage.equals( "de" ) && position != 1 ) {
                return;
            }

            viewHolder.accessoryImage.setImageDrawable( AppDelegate.getCurrentActivity().getResources().getDrawable( R.drawable.hacke ) );

            // Remembered so that a tap on the marked row can be ignored in onItemClicked().
            selectedHolder = viewHolder;
        }

        @Override
        public void onItemMoved( int from, int to ) {
        }

        @Override
        public void onItemDeleteClicked( ItemListAdapter.ItemViewHolder viewHolder, final int position ) {
        }

        @Override
        public void onItemClicked( ItemListAdapter.ItemViewHolder viewHolder, int position ) {
            // Compares against the holder's current adapter position rather than the position it
            // was bound at.
            if ( selectedHolder != null && position == selectedHolder.getAdapterPosition() ) {
                return;
            }

            String language = null;

            switch ( position ) {
                case 0:
                    language = "en";
                    break;
                case 1:
                    language = "de";
                    break;
            }

            // Positions other than 0 and 1 map to no language and are ignored.
            if ( language == null ) {
                return;
            }

            // Value comes first and key second; the key also names the preferences file.
            PreferenceStorage.saveString( language, "language" );
            AppDelegate.restartCurrentActivity();
        }
    };

    private String languageName( int position ) {
        String languageName = "";
        if ( position == 0 ) {
            languageName = AppDelegate.getCurrentActivity().getResources().getString( R.string.language_en );
        } else if ( position == 1 ) {
            languageName = AppDelegate.getCurrentActivity().getResources().getString( R.string.language_de );
        }
        return languageName;
    }
}
