package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Fit's DataSet: the points of one data source. */
public final class DataSet {
    private final List<DataPoint> dataPoints = new ArrayList<>();

    public static Builder builder(DataSource dataSource) {
        // The source is dropped, unlike Google Fit, which keeps it.
        return new Builder();
    }

    public List<DataPoint> getDataPoints() {
        return dataPoints;
    }

    public static final class Builder {
        private final DataSet dataSet = new DataSet();

        public Builder add(DataPoint point) {
            dataSet.dataPoints.add(point);
            return this;
        }

        public DataSet build() {
            return dataSet;
        }
    }
}
