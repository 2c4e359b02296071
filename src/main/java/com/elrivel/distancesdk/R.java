package com.elrivel.distancesdk;

public final class R {
  private R() {}

  public static final class id {
    
    public static int progressBarLoadingProgressBar = 2131296643;
    
    public static int viewProgress = 2131296783;

    private id() {}
  }

  public static final class layout {
    
    public static int view_loading_progress_bar = 2131492988;

    private layout() {}
  }
}
