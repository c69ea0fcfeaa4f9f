/*
 * Turns a list of export requests into an immutable list of output plans for one ZIP package. It
 * makes one plan per non-null request, in input order, and rejects any two plans with the same
 * file name. The package is ready only when every output plan is ready. Its raw raster estimate
 * sums only valid raster outputs.
 */
package pl.callerix.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Deterministyczny plan ZIP: te same requesty zawsze daja te sama kolejnosc plikow. */
public final class ProductionPackagePlan {
    private final List<ProductionOutputPlan> outputs;

    private ProductionPackagePlan(List<ProductionOutputPlan> outputs) {
        this.outputs = Collections.unmodifiableList(outputs);
    }

    public static ProductionPackagePlan create(List<ProductionExportRequest> requests) {
        if (requests == null) throw new IllegalArgumentException("requests required");
        ArrayList<ProductionOutputPlan> out = new ArrayList<>();
        // Used only to detect repeated file names: add returns false on a second occurrence, and
        // that aborts the whole plan.
        Set<String> names = new LinkedHashSet<>();
        for (ProductionExportRequest request : requests) {
            // Null entries are skipped silently, so an empty or all-null list yields an empty
            // plan.
            if (request == null) continue;
            ProductionOutputPlan plan = ProductionOutputPlan.create(request);
            if (!names.add(plan.fileName)) {
                throw new IllegalArgumentException("duplicate output file: " + plan.fileName);
            }
            out.add(plan);
        }
        return new ProductionPackagePlan(out);
    }

    public List<ProductionOutputPlan> outputs() { return outputs; }

    /**
     * An empty plan counts as ready, because the loop finds nothing to reject.
     */
    public boolean isReady() {
        for (ProductionOutputPlan p : outputs) if (!p.isReady()) return false;
        return true;
    }

    /** Suma surowych bajtow RGBA poprawnych wyjsc rasterowych. */
    public long estimatedRawRasterBytes() {
        long total = 0L;
        for (ProductionOutputPlan p : outputs) {
            if (p.validation.valid && p.geometry.isRaster()) {
                // addExact throws ArithmeticException instead of wrapping if the sum passes the
                // long range.
                total = Math.addExact(total, p.validation.rawRgbaBytes);
            }
        }
        return total;
    }
}
