/*
 * Shows a full-screen info page whose image, text and action button depend on the InfoType passed
 * to newInstance(). onCreateView() inflates the layout, binds the views and listeners, and then
 * showInfoType() fills them and sets linkUrl or videoUrl for the click handlers. Depending on the
 * type, the info button opens linkUrl or switches to the car profile method screen. For gas pedal
 * and kickdown it instead reads a status from ProfileStore and chains two update checks, which end
 * in a download dialog or a support call dialog. Closing and swiping both go back through
 * AppDelegate.handleBack().
 */
package com.PrivoBex.SoundBooster;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

public class InfoFragment extends android.support.v4.app.Fragment {
    /**
     * Picks the content in showInfoType() and the branch taken by the info button's click
     * listener.
     */
    enum InfoType {
        infoTypeBlev1,
        infoTypeTutorial,
        infoTypeGasPedal,
        infoTypeKickdown,
        infoTypeCarProfiles,
        infoTypeChangeSound
    }

    /**
     * Static, so isShown() covers every instance. It is set when an instance is created and
     * cleared in onDestroy().
     */
    private
    static boolean shown;

    /**
     * Read from the arguments in onCreate(); decides what showInfoType and every click listener
     * act on.
     */
    private
    InfoType infoType;

    /**
     * Inflated in onCreateView() and used by bindViews(), setupTouchListener() and showInfoType(),
     * so those must run after inflation.
     */
    private
    View rootView;

    private
    Button closeButton, infoButton;

    private
    TextView infoLabel;

    private
    GifImageView infoImage;

    /**
     * Set by showInfoType() and opened by the info button for every type except gas pedal,
     * kickdown and car profiles.
     */
    private
    String linkUrl;

    /**
     * Set only for the tutorial type, which is also the only type that attaches videoClickListener
     * to the image.
     */
    private
    String videoUrl;

    /**
     * The type is stored in the arguments under "infoType" and read back from there in onCreate(). It
     * must therefore be Serializable, which an enum is.
     */
    public static InfoFragment newInstance( InfoType type ) {
        InfoFragment fragment = new InfoFragment();
        Bundle args = new Bundle();
        args.putSerializable( "infoType", type );
        fragment.setArguments( args );
        // Set here rather than in onCreate(), so isShown() reports true as soon as an instance is
        // built, even before it is attached.
        shown = true;
        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        if ( getArguments() != null ) {
            // Without arguments infoType stays null, and showInfoType() then matches no branch and
            // leaves the layout's own values.
            infoType = (InfoType)getArguments().get( "infoType" );
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState ) {
        rootView = inflater.inflate( R.layout.info_view, container, false );
        // Every type starts with this gradient background; the car profiles type later replaces it
        // with plain black.
        rootView.setBackground( AppDelegate.getCurrentActivity().getResources().getDrawable( R.drawable.background_gradient ) );
        // Views must be bound before showInfoType() writes into them, and listeners are attached
        // before the page is shown.
        bindViews();
        setupTouchListener();
        showInfoType( infoType );
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        shown = false;
    }

    /**
     * Shared by the close button and by the swipe gesture set up in setupTouchListener().
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            AppDelegate.handleBack();
        }
    };

    private View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( videoUrl ) );
            startActivity( intent );
        }
    };

    private View.OnClickListener infoButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            // Gas pedal and kickdown read their status from different ProfileStore getters but
            // share the same status handling and update flow.
            if ( infoType == InfoType.infoTypeGasPedal || infoType == InfoType.infoTypeKickdown ) {
                int status;

                if ( infoType == InfoType.infoTypeGasPedal ) {
                    status = ProfileStore.getGasPedalInfo();
                } else {
                    status = ProfileStore.getKickdownProfile();
                }

                // -3 and 0 go on to the update check below
                if ( status != -3 ) {
                    // Any status other than -1, 0 or -3 counts as available; for example 1 or 2
                    // shows the available message and closes the page without any update check.
                    switch ( status ) {
                        case -1: {
                            ProgressHelper.showProgressMessage( getResources().getString( R.string.function_availability_hud_not_available ) );
                            AppDelegate.handleBack();
                            return;
                        }
                        case 0:
                            break;
                        default: {
                            String message = AppDelegate.getAppContext().getResources().getString( R.string.function_availability_hud_available );
                            ProgressHelper.showProgressInfo( message );
                            AppDelegate.handleBack();
                            return;
                        }
                    }
                }

                // A non-null result ends the tap here, before any progress message is shown or any
                // check starts.
                if ( UpdateManager.getInstance().getErrorMessageOrLog( UpdateManager.carListUpdateUrlKey, true ) != null ) {
                    return;
                }

                String message = AppDelegate.getAppContext().getResources().getString( R.string.HUDPrepareStatus );
                ProgressHelper.showProgressStatus( message );

                // The car list is checked first; a null version leads to the contact dialog
                // instead of an update offer.
                UpdateManager.getInstance().checkUpdateAvailable( UpdateManager.carListUpdateUrlKey, new UpdateManager.VersionCallback() {
                    @Override
                    public void onVersionChecked( String version ) {
                        if ( version == null ) {
                            ProgressHelper.dismissProgress();
                            showContactDialog();
                        } else {
                            // Reached only when a car list version exists; this second check
                            // decides whether the booster key joins the download list.
                            UpdateManager.getInstance().checkUpdateAvailable( UpdateManager.soundBoosterUpdateUrlKey, new UpdateManager.VersionCallback() {
                                @Override
                                public void onVersionChecked( String version ) {
                                    ProgressHelper.dismissProgress();
                                    // A fresh list on each tap, so keys from an earlier tap do not
                                    // pile up; the car list key is always added and always comes
                                    // first.
                                    pendingDownloads = new ArrayList<>();
                                    pendingDownloads.add(UpdateManager.carListUpdateUrlKey);
                                    if (version != null) {
                                        pendingDownloads.add(UpdateManager.soundBoosterUpdateUrlKey);
                                    }

                                    showUpdateDialog();
                                }
                            } );
                        }
                    }
                } );

                // The result of the checks arrives later through the callbacks, so nothing more
                // happens in this call.
                return;
            } else if ( infoType == InfoType.infoTypeCarProfiles ) {
                AppDelegate.switchFragment( ChangingMethodsFragment.newInstance( true ), AppDelegate.AnimationType.animationTypeUpDown, true, null );
            } else {
                Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( linkUrl ) );
                startActivity( intent );
            }
        }
    };
    /**
     * Keys handed to UpdateManager.startUpdate() when the user confirms the update dialog; null
     * until the first completed version check fills it.
     */
    ArrayList<String> pendingDownloads;

    private void bindViews() {
        closeButton = (Button)rootView.findViewById( R.id.infoView_closeButton );
        closeButton.setOnClickListener( closeClickListener );

        infoImage = (GifImageView)rootView.findViewById( R.id.infoView_imageView );
        infoLabel = (TextView)rootView.findViewById( R.id.infoView_infoLabel );
        infoButton = (Button)rootView.findViewById( R.id.infoView_infoButton );
        infoButton.setOnClickListener( infoButtonClickListener );
    }

    private void setupTouchListener() {
        // A swipe on the page behaves exactly like tapping the close button.
        rootView.setOnTouchListener( new TouchCallback( AppDelegate.getCurrentActivity() ) {
            @Override
            public void onSwipe() {
                super.onSwipe();
                closeClickListener.onClick( closeButton );
            }
        } );
    }

    private void showUpdateDialog() {
        // The dialog is built on the UI thread whatever thread the version callback runs on.
        AppDelegate.getCurrentActivity().runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Setup the Alert Dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper( AppDelegate.getCurrentActivity(), R.style.DialogCustom ) );

                String title = AppDelegate.getAppContext().getResources().getString( R.string.dlcenter_check_update_button );
                String text = AppDelegate.getAppContext().getResources().getString( R.string.update_firmware_text );

                builder.setTitle( title ).
                        setMessage( text ).
                        setNegativeButton( AppDelegate.getAppContext().getResources().getString( R.string.cancel_in_alert ), null ).
                        setPositiveButton( AppDelegate.getAppContext().getResources().getString( R.string.download_center_install_button ), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                // Uses pendingDownloads as it stands at the moment the button is
                                // tapped.
                                UpdateManager.getInstance().startUpdate( pendingDownloads, null );
                            }
                        }
                );

                AppDelegate.showDialog( builder );
            }
        } );
    }

    private void showContactDialog() {
        // Posted to the UI thread for the same reason as in showUpdateDialog().
        AppDelegate.getCurrentActivity().runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Setup the Alert Dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper( AppDelegate.getCurrentActivity(), R.style.DialogCustom ) );

                builder.setTitle( null ).
                        setMessage( AppDelegate.getAppContext().getResources().getString( R.string.gas_pedal_contact_text ) ).
                        setNegativeButton( AppDelegate.getAppContext().getResources().getString( R.string.cancel_in_alert ), null ).
                        setPositiveButton( AppDelegate.getAppContext().getResources().getString( R.string.navi_support ), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                Intent intent = new Intent( Intent.ACTION_DIAL );
                                // ACTION_DIAL only opens the dialer with the number filled in; the
                                // user still has to place the call.
                                intent.setData( Uri.parse( "tel:" + AppDelegate.getAppContext().getResources().getString( R.string.diagnose_phoneNumber ) ) );
                                startActivity( intent );
                            }
                        }
                );

                AppDelegate.showDialog( builder );
            }
        } );
    }

    /**
     * The view is measured unconstrained first because it may not be laid out yet, in which case
     * getMeasuredHeight() would be 0. The corner radius is a sixth of that height, with integer
     * division: a 100 px button gets radius 16. The stroke is 2 dp converted to pixels and
     * rounded, e.g. 6 px at density 3.0.
     */
    private void applyRoundedBorder( View view ) {
        GradientDrawable shape = new GradientDrawable();

        view.measure( View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED );

        shape.setCornerRadius( view.getMeasuredHeight() / 6 );
        int borderThickness = Math.round( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics() ) );
        shape.setStroke( borderThickness, AppDelegate.getCurrentActivity().getResources().getColor( R.color.appColor ) );

        view.setBackground( shape );
    }

    /**
     * Each branch sets only the parts its type needs; anything a branch leaves alone keeps the
     * layout's values.
     */
    private void showInfoType( InfoType type ) {
        if ( type == InfoType.infoTypeBlev1 ) {
            infoLabel.setText( getResources().getString( R.string.info_view_blev1_text ) );
            infoImage.setImageDrawable( getResources().getDrawable( R.drawable.info_type_blev1 ) );

            // The shop link depends on the app name; in every other case the shop address resource
            // is used.
            if ( AppDelegate.getAppName().equals( "Maxhaust" ) ) {
                linkUrl = "https://www.shop.example/bluetooth-upgrade-soundbooster.html";
            } else {
                linkUrl = getResources().getString( R.string.shop_address );
            }
        } else if ( type == InfoType.infoTypeTutorial ) {
            infoLabel.setText( AppDelegate.replaceBrandName( getResources().getString( R.string.info_view_tutorial_text ) ) );
            infoImage.setImageResource( R.drawable.info_type_tutorial_gif );
            linkUrl = getResources().getString( R.string.shop_address );
            videoUrl = "https://youtu.be/QH9qS6Kx3sU";
            infoImage.setOnClickListener( videoClickListener );
        } else if ( type == InfoType.infoTypeGasPedal || type == InfoType.infoTypeKickdown ) {
            infoImage.setImageResource( R.drawable.info_type_gas_pedal_gif );
            infoLabel.setText( getResources().getString( R.string.info_view_gas_pedal_text ) );
            infoButton.setText( getResources().getString( R.string.software_button_check_update ) );
            // Cleared because these types route the info button into the update flow and never
            // open a link.
            linkUrl = null;
        } else if ( type == InfoType.infoTypeCarProfiles ) {
            // Replaces the gradient background set in onCreateView(), which is why the label is
            // switched to white below.
            rootView.setBackgroundColor( getResources().getColor( R.color.black ) );
            infoImage.setImageDrawable( getResources().getDrawable( R.drawable.info_type_car_profiles ) );

            String text1 = getResources().getString( R.string.info_view_car_profiles_text_1 );
            // The selected profile is treated as one-based here: profile 1 maps to index 0, the
            // first localized title.
            String text2 = BoosterUtils.getLocalizedTitles().get( ProfileStore.getSelectedProfile() - 1 );
            String text3 = getResources().getString( R.string.info_view_car_profiles_text_2 );

            infoLabel.setText( text1 + " \"" + text2 + "\" " + text3 );
            infoLabel.setTextColor( getResources().getColor( R.color.white ) );
            // Only the car profiles type gives the info button a rounded border.
            applyRoundedBorder( infoButton );
            infoButton.setText( getResources().getString( R.string.settings_changing_method ) );
        } else if ( type == InfoType.infoTypeChangeSound ) {
            infoLabel.setText( AppDelegate.replaceBrandName( getResources().getString( R.string.info_view_maxhaust_change_sounds ) ) );
            infoImage.setImageDrawable( getResources().getDrawable( R.drawable.sound_change_info_view_sound_module ) );
            linkUrl = getResources().getString( R.string.shop_address );
        }
    }

    /**
     * True from newInstance until onDestroy() runs on any instance.
     */
    static boolean isShown() {
        return shown;
    }
}
