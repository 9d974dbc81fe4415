package com.tm.mms.TeleMessageClientApp.model;

import java.util.ArrayList;

/**
 * The slides of a multimedia message.
 */
public class SlideshowModel extends ArrayList<SlideModel> {
}
