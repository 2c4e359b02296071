package com.google.android.gms.fitness.data;

import android.content.Context;

/** Stand-in for Google Fit's DataSource: where points come from, by data type and stream. */
public final class DataSource {
    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private DataType dataType;
    private String streamName;

    public DataType getDataType() {
        return dataType;
    }

    public String getStreamName() {
        return streamName;
    }

    public static final class Builder {
        private final DataSource source = new DataSource();

        public Builder setDataType(DataType dataType) {
            source.dataType = dataType;
            return this;
        }

        /** The history merges every source of a type: whether raw or derived, and whose, doesn't matter here. */
        public Builder setType(int type) {
            return this;
        }

        public Builder setStreamName(String streamName) {
            source.streamName = streamName;
            return this;
        }

        /**
         * Package ignored, unlike Google Fit's DataSource.
         */
        public Builder setAppPackageName(String packageName) {
            return this;
        }

        public Builder setAppPackageName(Context context) {
            return this;
        }

        public DataSource build() {
            // No data-type check here, unlike Google Fit, which throws without one.
            return source;
        }
    }
}
