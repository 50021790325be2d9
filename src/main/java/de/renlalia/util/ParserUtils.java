/*
 * Builds the app's custom views from XML layout nodes and turns coordinate text from XML into
 * numbers. Every add method follows one pattern: it creates the view with the context, lets
 * fromXML read the node with the target layout passed in, then attaches the view to that layout
 * using the params it returns from getASLayoutParams. The coordinate methods share
 * getCoordinateFromNode, which reads a named child node and either parses an explicit px value or
 * hands a plain number to a width- or height-based converter in Util.
 */
package de.renlalia.util;

import android.content.Context;

import de.renlalia.views.classes.calendar.ASCalendarView;
import de.renlalia.views.gui.ASAnimatedTextView;
import de.renlalia.views.gui.ASBarcodeScanner;
import de.renlalia.views.gui.ASButton;
import de.renlalia.views.gui.ASCameraView;
import de.renlalia.views.gui.ASCheckbox;
import de.renlalia.views.gui.ASDatePicker;
import de.renlalia.views.gui.ASDocumentView;
import de.renlalia.views.gui.ASEditText;
import de.renlalia.views.gui.ASITCRampView;
import de.renlalia.views.gui.ASITCSlotplanView;
import de.renlalia.views.gui.ASITCYardplanView;
import de.renlalia.views.gui.ASImageButton;
import de.renlalia.views.gui.ASImagePickerView;
import de.renlalia.views.gui.ASImageView;
import de.renlalia.views.gui.ASMapView;
import de.renlalia.views.gui.ASOSMMapView;
import de.renlalia.views.gui.ASPhoneButton;
import de.renlalia.views.gui.ASPhotoButton;
import de.renlalia.views.gui.ASRadioButtonGroup;
import de.renlalia.views.gui.ASRefreshingImageView;
import de.renlalia.views.gui.ASScrollView;
import de.renlalia.views.gui.ASScrollableTextView;
import de.renlalia.views.gui.ASSignatureView;
import de.renlalia.views.gui.ASSortedListView;
import de.renlalia.views.gui.ASSpacerView;
import de.renlalia.views.gui.ASSpinnerView;
import de.renlalia.views.gui.ASStreamingView;
import de.renlalia.views.gui.ASTextScrollView;
import de.renlalia.views.gui.ASTextView;
import de.renlalia.views.gui.ASTimePicker;
import de.renlalia.views.gui.ASVideoView;
import de.renlalia.views.gui.ASView;
import de.renlalia.views.gui.ASViewInterface;
import de.renlalia.views.gui.specific.ASKurierStatus;

import org.w3c.dom.Node;

public class ParserUtils
{
    /**
     * Type code that selects Util.convertPercentWidth in getCoordinateFromNode.
     */
    private static final int CONVERTTYPE_BASEWIDTH = 1;
    /**
     * Type code that selects Util.convertPercentHeight.
     */
    private static final int CONVERTTYPE_BASEHEIGHT = 2;

    /**
     * Declares throws Exception, as do addSortedListView and addScrollView, so callers must catch
     * or pass on failures; if fromXML throws, addView is never reached and aLayout stays
     * unchanged.
     */
    public static void addImageView(Context aContext, Node aNodeElement, ASView aLayout) throws Exception
    {
        ASImageView imageView = new ASImageView(aContext);
        // fromXML receives aLayout before the view is attached to it, and the params given to
        // addView are fetched only after fromXML returns.
        imageView.fromXML(aLayout, aNodeElement);
        aLayout.addView(imageView, imageView.getASLayoutParams());
    }

    /**
     * Plain ASButton, built in the same order as addImageView but without the checked exception.
     */
    public static void addButtonView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASButton button = new ASButton(aContext);
        button.fromXML(aLayout, aNodeElement);
        aLayout.addView(button, button.getASLayoutParams());
    }

    public static void addImageButtonView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASImageButton button = new ASImageButton(aContext);
        button.fromXML(aLayout, aNodeElement);
        aLayout.addView(button, button.getASLayoutParams());
    }

    /**
     * The whole group is read from one node and added to aLayout as a single child view.
     */
    public static void addRadioButtonGroupView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASRadioButtonGroup radioButtonGroup = new ASRadioButtonGroup(aContext);
        radioButtonGroup.fromXML(aLayout, aNodeElement);
        aLayout.addView(radioButtonGroup, radioButtonGroup.getASLayoutParams());
    }

    /**
     * Phone and photo buttons are built exactly like addButtonView and differ only in the view
     * class.
     */
    public static void addPhoneButtonView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASPhoneButton button = new ASPhoneButton(aContext);
        button.fromXML(aLayout, aNodeElement);
        aLayout.addView(button, button.getASLayoutParams());
    }

    public static void addPhotoButtonView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASPhotoButton button = new ASPhotoButton(aContext);
        button.fromXML(aLayout, aNodeElement);
        aLayout.addView(button, button.getASLayoutParams());
    }

    /**
     * Leaves the view id as fromXML left it; use the four-argument overload when the view must be
     * found by a given id later.
     */
    public static void addTextView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASTextView textview = new ASTextView(aContext);
        textview.fromXML(aLayout, aNodeElement);
        aLayout.addView(textview, textview.getASLayoutParams());

    }

    public static void addAnimatedTextView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASAnimatedTextView textview = new ASAnimatedTextView(aContext);
        textview.fromXML(aLayout, aNodeElement);
        aLayout.addView(textview, textview.getASLayoutParams());
    }

    /**
     * Scrollable text variant that also sets no id of its own.
     */
    public static void addScrollableTextView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASScrollableTextView textview = new ASScrollableTextView(aContext);
        textview.fromXML(aLayout, aNodeElement);
        aLayout.addView(textview, textview.getASLayoutParams());
    }

    public static void addTextView(Context aContext, Node aNodeElement, ASView aLayout, int aId)
    {
        ASTextView textview = new ASTextView(aContext);
        textview.fromXML(aLayout, aNodeElement);
        // setId runs after fromXML, so aId replaces any id fromXML may have set, and the view
        // already carries it when it is attached.
        textview.setId(aId);
        aLayout.addView(textview, textview.getASLayoutParams());
    }

    public static void addEditText(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASEditText edittext = new ASEditText(aContext);
        edittext.fromXML(aLayout, aNodeElement);
        aLayout.addView(edittext, edittext.getASLayoutParams());
    }

    /**
     * Checked like addImageView; a failure in fromXML leaves the list view unattached.
     */
    public static void addSortedListView(Context aContext, Node aNodeElement, ASView aLayout) throws Exception
    {
        ASSortedListView sortedListView = new ASSortedListView(aContext);
        sortedListView.fromXML(aLayout, aNodeElement);
        aLayout.addView(sortedListView, sortedListView.getASLayoutParams());
    }

    public static void addScrollView(Context aContext, Node aNodeElement, ASView aLayout) throws Exception
    {
        ASScrollView scrollView = new ASScrollView(aContext);
        scrollView.fromXML(aLayout, aNodeElement);
        aLayout.addView(scrollView, scrollView.getASLayoutParams());
    }

    public static void addRefreshingImageView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASRefreshingImageView refreshingImageView = new ASRefreshingImageView(aContext);
        refreshingImageView.fromXML(aLayout, aNodeElement);
        aLayout.addView(refreshingImageView, refreshingImageView.getASLayoutParams());
    }

    public static void addStreamingView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASStreamingView streamingView = new ASStreamingView(aContext);
        streamingView.fromXML(aLayout, aNodeElement);
        aLayout.addView(streamingView, streamingView.getASLayoutParams());
    }

    public static void addSignatureView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASSignatureView signatureView = new ASSignatureView(aContext);
        signatureView.fromXML(aLayout, aNodeElement);
        aLayout.addView(signatureView, signatureView.getASLayoutParams());
    }

    public static void addBarcodeScanner(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASBarcodeScanner barcodeScannerView = new ASBarcodeScanner(aContext);
        barcodeScannerView.fromXML(aLayout, aNodeElement);
        aLayout.addView(barcodeScannerView, barcodeScannerView.getASLayoutParams());
    }

    /**
     * The caller chooses between addMapView and addOSMMapView; nothing in this class inspects the
     * node to pick one.
     */
    public static void addMapView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASMapView mapView = new ASMapView(aContext);
        mapView.fromXML(aLayout, aNodeElement);
        aLayout.addView(mapView, mapView.getASLayoutParams());
    }

    public static void addOSMMapView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASOSMMapView osmMapView = new ASOSMMapView(aContext);
        osmMapView.fromXML(aLayout, aNodeElement);
        aLayout.addView(osmMapView, osmMapView.getASLayoutParams());
    }

    public static void addVideoView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASVideoView videoview = new ASVideoView(aContext);
        videoview.fromXML(aLayout, aNodeElement);
        aLayout.addView(videoview, videoview.getASLayoutParams());
    }

    public static void addCameraView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASCameraView cameraView = new ASCameraView(aContext);
        cameraView.fromXML(aLayout, aNodeElement);
        aLayout.addView(cameraView, cameraView.getASLayoutParams());
    }

    public static void addCalendarView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASCalendarView calendarView = new ASCalendarView(aContext);
        calendarView.fromXML(aLayout, aNodeElement);
        aLayout.addView(calendarView, calendarView.getASLayoutParams());
    }


    public static void addSpinnerView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASSpinnerView spinner = new ASSpinnerView(aContext);
        spinner.fromXML(aLayout, aNodeElement);
        aLayout.addView(spinner, spinner.getASLayoutParams());
    }

    public static void addDatePickerView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASDatePicker datePickerView = new ASDatePicker(aContext);
        datePickerView.fromXML(aLayout, aNodeElement);
        aLayout.addView(datePickerView, datePickerView.getASLayoutParams());
    }

    public static void addTimePickerView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASTimePicker timePicker = new ASTimePicker(aContext);
        timePicker.fromXML(aLayout, aNodeElement);
        aLayout.addView(timePicker, timePicker.getASLayoutParams());
    }

    public static void addImagePickerView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASImagePickerView imagePicker = new ASImagePickerView(aContext);
        imagePicker.fromXML(aLayout, aNodeElement);
        aLayout.addView(imagePicker, imagePicker.getASLayoutParams());
    }

    public static void addTextScrollView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASTextScrollView textScrollView = new ASTextScrollView(aContext);
        textScrollView.fromXML(aLayout, aNodeElement);
        aLayout.addView(textScrollView, textScrollView.getASLayoutParams());
    }

    public static void addCheckboxView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASCheckbox checkbox = new ASCheckbox(aContext);
        checkbox.fromXML(aLayout, aNodeElement);
        aLayout.addView(checkbox, checkbox.getASLayoutParams());
    }

    /**
     * Spacers go through the same path, so their size also comes from getASLayoutParams.
     */
    public static void addSpacerView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASSpacerView spacerView = new ASSpacerView(aContext);
        spacerView.fromXML(aLayout, aNodeElement);
        aLayout.addView(spacerView, spacerView.getASLayoutParams());
    }

    public static void addDocumentView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASDocumentView documentview = new ASDocumentView(aContext);
        documentview.fromXML(aLayout, aNodeElement);
        aLayout.addView(documentview, documentview.getASLayoutParams());
    }

    public static void addStadtboteStatusView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        // Creates an ASKurierStatus, whatever the method and variable names suggest.
        ASKurierStatus stadtboteStatus = new ASKurierStatus(aContext);
        stadtboteStatus.fromXML(aLayout, aNodeElement);
        aLayout.addView(stadtboteStatus, stadtboteStatus.getASLayoutParams());
    }

    /**
     * One of three ITC builders that differ only in view class: ASITCSlotplanView,
     * ASITCYardplanView and ASITCRampView.
     */
    public static void addITCSlotplanungView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASITCSlotplanView itcSlot = new ASITCSlotplanView(aContext);
        itcSlot.fromXML(aLayout, aNodeElement);
        aLayout.addView(itcSlot, itcSlot.getASLayoutParams());
    }

    public static void addITCYardplanungView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASITCYardplanView itcYard = new ASITCYardplanView(aContext);
        itcYard.fromXML(aLayout, aNodeElement);
        aLayout.addView(itcYard, itcYard.getASLayoutParams());
    }

    public static void addITCRampplanView(Context aContext, Node aNodeElement, ASView aLayout)
    {
        ASITCRampView itcRamp = new ASITCRampView(aContext);
        itcRamp.fromXML(aLayout, aNodeElement);
        aLayout.addView(itcRamp, itcRamp.getASLayoutParams());
    }

    /**
     * Returns -1 when the child node is missing or its text is empty; an explicit "-1px" yields
     * the same -1, so callers cannot tell the cases apart.
     */
    private static float getCoordinateFromNode(ASViewInterface aParent, Node aNodeElement, String aNodeText, int aType)
    {
        float value = -1;
        Node node = XMLUtils.getNodeElementByName(aNodeElement, aNodeText);

        if (node != null)
        {
            String nodeValue = XMLUtils.getStringFromNodeValue(node);

            if (nodeValue != null && nodeValue.length() > 0)
            {
                // A px suffix means absolute pixels: the number before it is truncated toward
                // zero, so "120.7px" gives 120 and no conversion is applied.
                if (nodeValue.endsWith("px"))
                    value = Float.valueOf(nodeValue.substring(0, nodeValue.length() - 2)).intValue();
                else
                {
                    // Other text is handed as a number to the converter chosen by aType; for
                    // example, "50" with CONVERTTYPE_BASEWIDTH becomes
                    // Util.convertPercentWidth(aParent, 50). An unknown aType leaves the value at
                    // -1.
                    switch (aType)
                    {
                        case CONVERTTYPE_BASEWIDTH:
                            // Float.valueOf throws NumberFormatException for non-numeric text such
                            // as "50%" or "abcpx"; nothing here catches it, so it reaches the
                            // caller.
                            value = Util.convertPercentWidth(aParent, Float.valueOf(nodeValue));
                            break;
                        case CONVERTTYPE_BASEHEIGHT:
                            value = Util.convertPercentHeight(aParent, Float.valueOf(nodeValue));
                            break;
                    }
                }
            }
            else
                value = -1;
        }

        return value;
    }

    /**
     * X and width both use the width base, and Y and height both use the height base, so the four
     * public methods are pairs of aliases that differ only by name.
     */
    public static float getConvertedXCoordinateFromNode(ASViewInterface aParent, Node aNodeElement, String aNodeText)
    {
        return getCoordinateFromNode(aParent, aNodeElement, aNodeText, CONVERTTYPE_BASEWIDTH);
    }

    public static float getConvertedYCoordinateFromNode(ASViewInterface aParent, Node aNodeElement, String aNodeText)
    {
        return getCoordinateFromNode(aParent, aNodeElement, aNodeText, CONVERTTYPE_BASEHEIGHT);
    }

    public static float getConvertedWidthCoordinateFromNode(ASViewInterface aParent, Node aNodeElement, String aNodeText)
    {
        return getCoordinateFromNode(aParent, aNodeElement, aNodeText, CONVERTTYPE_BASEWIDTH);
    }

    /**
     * Same call as getConvertedYCoordinateFromNode, with the same -1 result for a missing or empty
     * node.
     */
    public static float getConvertedHeightCoordinateFromNode(ASViewInterface aParent, Node aNodeElement, String aNodeText)
    {
        return getCoordinateFromNode(aParent, aNodeElement, aNodeText, CONVERTTYPE_BASEHEIGHT);
    }
}
