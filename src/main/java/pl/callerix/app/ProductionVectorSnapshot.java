/*
 * Turns text or a vector path into a versioned, line-based text snapshot and turns it back again.
 * freezeText outlines the text inside the given millimetre box and converts it to a
 * ProductionVectorPath. It then checks that every point lies in the box and encodes the path.
 * decodeAndVerify reverses this: it checks a SHA-256 of the exact text first, then parses it and
 * checks the envelope again. toAndroidPath turns a decoded path back into a drawable Path.
 */
package pl.callerix.app;

import android.graphics.Path;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Canonical text encoding ("MKS3V1") of frozen production vector paths. */
public final class ProductionVectorSnapshot {
    /**
     * Slack allowed past each envelope edge, in the same units as widthMm and heightMm: with width
     * 50, x = 50.1 passes and x = 50.2 fails.
     */
    private static final double EPS = 0.1;
    private ProductionVectorSnapshot(){}

    public static String freezeText(String value, double widthMm, double heightMm){
        Path androidPath=ProductionTextMetrics.normalizedTextPath(value,(float)widthMm,(float)heightMm);
        ProductionVectorPath path=ProductionAndroidPathConverter.convert(androidPath);
        validateEnvelope(path,widthMm,heightMm);
        return encode(path);
    }

    /**
     * Writes the header line, then one line per segment: an opcode letter followed by its
     * coordinates, so a cubic gives C plus six numbers and a close gives a bare Z.
     */
    public static String encode(ProductionVectorPath path){
        if(path==null||path.isEmpty()) throw new IllegalArgumentException("vector path required");
        StringBuilder out=new StringBuilder(4096); out.append("MKS3V1\n");
        for(ProductionVectorPath.Segment s:path.segments()) switch(s.verb){
            case MOVE: line(out,"M",s.p); break;
            case LINE: line(out,"L",s.p); break;
            case QUAD: line(out,"Q",s.p); break;
            case CUBIC: line(out,"C",s.p); break;
            case CLOSE: out.append("Z\n"); break;
        }
        return out.toString();
    }

    public static ProductionVectorPath decode(String encoded){
        if(encoded==null||encoded.trim().isEmpty()) throw new IllegalArgumentException("frozen vector path required");
        // Carriage returns are dropped and blank lines are skipped, so CRLF text parses the same;
        // each line is split on runs of whitespace, and its token count, including the opcode
        // itself, must match the opcode.
        String[] lines=encoded.replace("\r","").split("\n");
        if(lines.length==0||!"MKS3V1".equals(lines[0].trim())) throw new IllegalArgumentException("unsupported vector snapshot version");
        ProductionVectorPath out=new ProductionVectorPath(); boolean haveGeometry=false;
        for(int i=1;i<lines.length;i++){
            String line=lines[i].trim(); if(line.isEmpty()) continue;
            String[] parts=line.split("\\s+"); String op=parts[0];
            if("Z".equals(op)){ if(parts.length!=1) throw new IllegalArgumentException("invalid Z segment"); out.close(); haveGeometry=true; continue; }
            if("M".equals(op)||"L".equals(op)){ requireCount(parts,3); double x=number(parts[1]),y=number(parts[2]); if("M".equals(op))out.moveTo(x,y); else out.lineTo(x,y); haveGeometry=true; continue; }
            if("Q".equals(op)){ requireCount(parts,5); out.quadTo(number(parts[1]),number(parts[2]),number(parts[3]),number(parts[4])); haveGeometry=true; continue; }
            if("C".equals(op)){ requireCount(parts,7); out.cubicTo(number(parts[1]),number(parts[2]),number(parts[3]),number(parts[4]),number(parts[5]),number(parts[6])); haveGeometry=true; continue; }
            throw new IllegalArgumentException("unknown vector opcode: "+op);
        }
        // haveGeometry only records that some opcode line was read; the path must also be
        // non-empty, or the snapshot is rejected.
        if(!haveGeometry||out.isEmpty()) throw new IllegalArgumentException("empty vector snapshot");
        return out;
    }

    public static ProductionVectorPath decodeAndVerify(String encoded,String expectedSha256,double widthMm,double heightMm){
        // The hash covers the string exactly as given, before decode strips carriage returns, so a
        // CRLF copy of a valid snapshot fails here; the expected digest may differ in letter case
        // and surrounding spaces.
        String actual=sha256(encoded); if(expectedSha256==null||!actual.equalsIgnoreCase(expectedSha256.trim())) throw new IllegalArgumentException("vector snapshot SHA-256 mismatch");
        ProductionVectorPath path=decode(encoded); validateEnvelope(path,widthMm,heightMm); return path;
    }

    public static Path toAndroidPath(ProductionVectorPath path){
        if(path==null||path.isEmpty()) throw new IllegalArgumentException("vector path required");
        // Coordinates are narrowed from double to float, so values finer than float precision are
        // rounded.
        Path out=new Path(); for(ProductionVectorPath.Segment s:path.segments()) switch(s.verb){
            case MOVE: out.moveTo((float)s.p[0],(float)s.p[1]); break;
            case LINE: out.lineTo((float)s.p[0],(float)s.p[1]); break;
            case QUAD: out.quadTo((float)s.p[0],(float)s.p[1],(float)s.p[2],(float)s.p[3]); break;
            case CUBIC: out.cubicTo((float)s.p[0],(float)s.p[1],(float)s.p[2],(float)s.p[3],(float)s.p[4],(float)s.p[5]); break;
            case CLOSE: out.close(); break;
        }
        return out;
    }

    public static void validateEnvelope(ProductionVectorPath path,double widthMm,double heightMm){
        if(path==null||path.isEmpty()) throw new IllegalArgumentException("vector path required");
        if(!Double.isFinite(widthMm)||widthMm<=0||!Double.isFinite(heightMm)||heightMm<=0) throw new IllegalArgumentException("invalid production envelope");
        boolean havePoint=false;
        // Coordinates are read in x,y pairs from each segment; a segment with fewer than two
        // values adds no point, so a path whose segments carry no coordinates is rejected below.
        for(ProductionVectorPath.Segment s:path.segments()) for(int i=0;i+1<s.p.length;i+=2){
            double x=s.p[i],y=s.p[i+1]; havePoint=true;
            if(!Double.isFinite(x)||!Double.isFinite(y)) throw new IllegalArgumentException("non-finite vector coordinate");
            if(x<-EPS||y<-EPS||x>widthMm+EPS||y>heightMm+EPS) throw new IllegalArgumentException("vector coordinate outside frozen production envelope");
        }
        if(!havePoint) throw new IllegalArgumentException("vector snapshot has no points");
    }

    public static String sha256(String encoded){
        if(encoded==null) throw new IllegalArgumentException("encoded vector required");
        // Produces 64 lowercase hex characters; masking with 0xff stops negative bytes from
        // printing as sign-extended values.
        try{ MessageDigest md=MessageDigest.getInstance("SHA-256"); byte[] h=md.digest(encoded.getBytes(StandardCharsets.UTF_8)); StringBuilder s=new StringBuilder(64); for(byte b:h) s.append(String.format(Locale.ROOT,"%02x",b&0xff)); return s.toString(); }
        catch(Exception e){ throw new IllegalStateException("SHA-256 unavailable",e); }
    }

    /**
     * Non-finite values throw before they are appended, so encode never returns text containing
     * NaN or Infinity.
     */
    private static void line(StringBuilder out,String op,double[] v){ out.append(op); for(double n:v){ if(!Double.isFinite(n)) throw new IllegalArgumentException("non-finite vector coordinate"); out.append(' ').append(f(n)); } out.append('\n'); }
    private static void requireCount(String[] p,int count){ if(p.length!=count) throw new IllegalArgumentException("invalid vector segment"); }
    private static double number(String value){ double n=Double.parseDouble(value); if(!Double.isFinite(n)) throw new IllegalArgumentException("non-finite vector value"); return n; }
    /**
     * Six decimals with Locale.ROOT keep a dot separator whatever the device locale, so 12.5
     * becomes 12.500000 and parses back with Double.parseDouble.
     */
    private static String f(double v){ return String.format(Locale.ROOT,"%.6f",v); }
}
