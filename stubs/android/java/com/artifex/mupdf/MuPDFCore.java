/*
 * Stands in for the viewer's native PDF core (MuPDF, extended with seal-annotation calls), which
 * no registry serves. The work is done by Apache PDFBox: pages, encryption, outline, page bitmaps
 * (rendered to a java.awt image and copied into an android Bitmap), and the seal signatures as
 * PDF signature fields with an image appearance, added by incremental update. Digests are SHA-1
 * (digestAlg 1) or SM3 (digestAlg 2, BouncyCastle). Calls are serialised: PDFBox documents are not
 * thread-safe and the code calls the core from the UI and from AsyncTasks.
 */
package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.quasadex.pdf.seal.sign.PDFSealSignInternal;
import com.quasadex.pdf.seal.verify.SealSignatureWidget;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.rendering.PDFRenderer;
import org3.bouncycastle.crypto.digests.SM3Digest;

public class MuPDFCore {
	/** The seal's kind (0 seal, 1 handwriting, 2 text), kept in the signature dictionary. */
	private static final COSName AUTH_TYPE = COSName.getPDFName("AuthType");
	private static final COSName TX_SEAL_REF = COSName.getPDFName("TXSealRefNumber");
	/**
	 * Room reserved for the PKCS#7 in /Contents beyond the picture it carries (the seal's or the
	 * handwriting's): the certificates, the seal's own data and the timestamp.
	 */
	private static final int SIGNATURE_SIZE = 32768;

	private final String mPath;
	private PDDocument mDoc;
	private boolean mNeedsPassword;

	public MuPDFCore(String path) throws Exception {
		mPath = path;
		try {
			mDoc = PDDocument.load(new File(path));
		} catch (InvalidPasswordException e) {
			mNeedsPassword = true;
		}
	}

	public synchronized boolean needsPassword() {
		return mNeedsPassword;
	}

	public synchronized boolean isEncryptedPDF() {
		return mDoc == null || mDoc.isEncrypted();
	}

	public synchronized int countPages() {
		return mDoc == null ? 0 : mDoc.getNumberOfPages();
	}

	/** Page size in points. */
	public synchronized PointF getPageSize(int page) {
		PDRectangle box = mDoc.getPage(page).getCropBox();
		return new PointF(box.getWidth(), box.getHeight());
	}

	/** The page drawn at scale pixels per point. */
	public synchronized Bitmap drawPage(int page, float scale) {
		try {
			BufferedImage image = new PDFRenderer(mDoc).renderImage(page, scale);
			int w = image.getWidth(), h = image.getHeight();
			int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
			return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		} catch (IOException e) {
			return null;
		}
	}

	/** The outline, depth first; null when the document has none. */
	public synchronized OutlineItem[] getOutline() {
		if (mDoc == null || mDoc.getDocumentCatalog().getDocumentOutline() == null)
			return null;
		List<OutlineItem> items = new ArrayList<>();
		addOutline(mDoc.getDocumentCatalog().getDocumentOutline(), 0, items);
		return items.isEmpty() ? null : items.toArray(new OutlineItem[0]);
	}

	private void addOutline(PDOutlineNode node, int level, List<OutlineItem> items) {
		for (PDOutlineItem item : node.children()) {
			int page = -1;
			try {
				PDPage target = item.findDestinationPage(mDoc);
				if (target != null)
					page = mDoc.getPages().indexOf(target);
			} catch (IOException e) {
				// no page for this entry
			}
			items.add(new OutlineItem(level, item.getTitle(), page));
			addOutline(item, level + 1, items);
		}
	}

	public synchronized void onDestroy() {
		close();
	}

	private void close() {
		try {
			if (mDoc != null)
				mDoc.close();
		} catch (IOException e) {
			// nothing to release
		}
		mDoc = null;
	}

	/**
	 * Adds a signature field on the page of the file at tmpPath, its widget at pdfRect (PDF user
	 * space) showing image, with /Contents reserved, and returns the ByteRange and the digest of
	 * the bytes it covers; null on failure.
	 */
	public synchronized PDFSealSignInternal insertSealImage(String tmpPath, int page, RectF pdfRect, byte[] image,
			int authType, int digestAlg) {
		try (PDDocument doc = PDDocument.load(Files.readAllBytes(new File(tmpPath).toPath()))) {
			PDRectangle rect = new PDRectangle(Math.min(pdfRect.left, pdfRect.right), Math.min(pdfRect.top, pdfRect.bottom),
					Math.abs(pdfRect.right - pdfRect.left), Math.abs(pdfRect.top - pdfRect.bottom));
			PDSignature signature = new PDSignature();
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			signature.setSignDate(Calendar.getInstance());
			signature.getCOSObject().setInt(AUTH_TYPE, authType);
			signature.getCOSObject().setInt(TX_SEAL_REF, 0);
			SignatureOptions options = new SignatureOptions();
			options.setPreferredSignatureSize(image.length + SIGNATURE_SIZE);
			options.setPage(page);
			options.setVisualSignature(appearance(doc.getPage(page), rect, image));
			doc.addSignature(signature, options);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ExternalSigningSupport external = doc.saveIncrementalForExternalSigning(out);
			byte[] digest = digest(external.getContent(), digestAlg);
			external.setSignature(new byte[0]);
			options.close();
			Files.write(new File(tmpPath).toPath(), out.toByteArray());
			int[] range = signature.getByteRange();
			return new PDFSealSignInternal(range[0] + " " + range[1] + " " + range[2] + " " + range[3], digest);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** A one-page template holding the signature widget with the image as its appearance. */
	private static InputStream appearance(PDPage page, PDRectangle rect, byte[] image) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			PDPage p = new PDPage(page.getMediaBox());
			doc.addPage(p);
			PDAcroForm form = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(form);
			PDSignatureField field = new PDSignatureField(form);
			PDAnnotationWidget widget = field.getWidgets().get(0);
			form.setSignaturesExist(true);
			form.setAppendOnly(true);
			form.getCOSObject().setDirect(true);
			form.getFields().add(field);
			widget.setRectangle(rect);
			PDFormXObject xobject = new PDFormXObject(new PDStream(doc));
			xobject.setResources(new PDResources());
			xobject.setFormType(1);
			xobject.setBBox(new PDRectangle(rect.getWidth(), rect.getHeight()));
			PDAppearanceDictionary ap = new PDAppearanceDictionary();
			ap.getCOSObject().setDirect(true);
			PDAppearanceStream stream = new PDAppearanceStream(xobject.getCOSObject());
			ap.setNormalAppearance(stream);
			widget.setAppearance(ap);
			try (PDPageContentStream cs = new PDPageContentStream(doc, stream)) {
				cs.drawImage(PDImageXObject.createFromByteArray(doc, image, "seal"), 0, 0, rect.getWidth(), rect.getHeight());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return new ByteArrayInputStream(out.toByteArray());
		}
	}

	/** Writes the DER PKCS#7 into the /Contents reserved between the ByteRange's two parts. */
	public synchronized boolean insertSealSignature(String tmpPath, String byteRange, byte[] pkcs7) {
		try {
			String[] parts = byteRange.trim().split("\\s+");
			int gapStart = Integer.parseInt(parts[1]), gapEnd = Integer.parseInt(parts[2]);
			byte[] file = Files.readAllBytes(new File(tmpPath).toPath());
			byte[] hex = toHex(pkcs7).getBytes(StandardCharsets.US_ASCII);
			if (file[gapStart] != '<' || hex.length > gapEnd - gapStart - 2)
				return false;
			System.arraycopy(hex, 0, file, gapStart + 1, hex.length);
			Files.write(new File(tmpPath).toPath(), file);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The seal signatures on the page, rects in points from the page's top left; null on failure. */
	public synchronized SealSignatureWidget[] loadSealAnnot(int page) {
		try {
			List<SealSignatureWidget> list = new ArrayList<>();
			float height = mDoc.getPage(page).getCropBox().getHeight();
			for (Object[] entry : signatures(page)) {
				COSDictionary widget = (COSDictionary) entry[0];
				PDSignature sig = (PDSignature) entry[1];
				COSArray r = (COSArray) widget.getDictionaryObject(COSName.RECT);
				PDRectangle rect = new PDRectangle(r);
				list.add(new SealSignatureWidget(rect.getLowerLeftX(), height - rect.getUpperRightY(), rect.getUpperRightX(),
						height - rect.getLowerLeftY(), (Integer) entry[2], sig.getCOSObject().getInt(AUTH_TYPE, 0),
						sig.getCOSObject().getInt(TX_SEAL_REF, 0)));
			}
			return list.toArray(new SealSignatureWidget[0]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The page's signature widgets in annotation order: {widget, signature, object number}. */
	private List<Object[]> signatures(int page) {
		List<Object[]> list = new ArrayList<>();
		COSBase annots = mDoc.getPage(page).getCOSObject().getDictionaryObject(COSName.ANNOTS);
		if (!(annots instanceof COSArray))
			return list;
		for (COSBase base : (COSArray) annots) {
			int objNum = base instanceof COSObject ? (int) ((COSObject) base).getObjectNumber() : 0;
			COSBase object = base instanceof COSObject ? ((COSObject) base).getObject() : base;
			if (!(object instanceof COSDictionary))
				continue;
			COSDictionary widget = (COSDictionary) object;
			COSDictionary field = widget.containsKey(COSName.FT) ? widget : (COSDictionary) widget.getDictionaryObject(COSName.PARENT);
			if (field == null || !COSName.SIG.equals(field.getDictionaryObject(COSName.FT))
					|| !(field.getDictionaryObject(COSName.V) instanceof COSDictionary))
				continue;
			list.add(new Object[] { widget, new PDSignature((COSDictionary) field.getDictionaryObject(COSName.V)), objNum });
		}
		return list;
	}

	private byte[] fileBytes() throws IOException {
		return Files.readAllBytes(new File(mPath).toPath());
	}

	/** The DER PKCS#7 of the index-th seal signature of the page. */
	public synchronized byte[] getSealAnnotSignature(int page, int index) {
		try {
			byte[] contents = ((PDSignature) signatures(page).get(index)[1]).getContents(fileBytes());
			return Arrays.copyOf(contents, derLength(contents));
		} catch (Exception e) {
			return null;
		}
	}

	/** The digest, recomputed from the file, of the bytes that the signature covers. */
	public synchronized byte[] getSealAnnotDigest(int page, int index, int digestAlg) {
		try {
			PDSignature sig = (PDSignature) signatures(page).get(index)[1];
			return digest(new ByteArrayInputStream(sig.getSignedContent(fileBytes())), digestAlg);
		} catch (Exception e) {
			return null;
		}
	}

	/** Whether the file was changed or appended to after the signature. */
	public synchronized boolean checkSealAnnot(int page, int index) {
		try {
			int[] range = ((PDSignature) signatures(page).get(index)[1]).getByteRange();
			return range[2] + range[3] != new File(mPath).length();
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Removes the signature by cutting the file back to the revision before it (the update that
	 * added it begins after the last %%EOF before its /Contents), and opens the file again.
	 */
	public synchronized boolean deleteSealAnnot(int page, int index) {
		try {
			int[] range = ((PDSignature) signatures(page).get(index)[1]).getByteRange();
			byte[] file = fileBytes();
			int end = lastIndexOf(file, "%%EOF".getBytes(StandardCharsets.US_ASCII), range[1]);
			if (end < 0)
				return false;
			end += 5;
			while (end < file.length && (file[end] == '\r' || file[end] == '\n'))
				end++;
			close();
			Files.write(new File(mPath).toPath(), Arrays.copyOf(file, end));
			mDoc = PDDocument.load(new File(mPath));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static int lastIndexOf(byte[] data, byte[] part, int before) {
		for (int i = before - part.length; i >= 0; i--) {
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part))
				return i;
		}
		return -1;
	}

	/** Length of the DER object at the start of data (the reserved /Contents is zero-padded). */
	private static int derLength(byte[] data) {
		int len = data[1] & 0xff;
		if (len < 0x80)
			return 2 + len;
		int n = len & 0x7f, value = 0;
		for (int i = 0; i < n; i++)
			value = (value << 8) | (data[2 + i] & 0xff);
		return 2 + n + value;
	}

	private static byte[] digest(InputStream in, int digestAlg) throws Exception {
		byte[] buf = new byte[8192];
		int n;
		if (digestAlg == 2) {
			SM3Digest sm3 = new SM3Digest();
			while ((n = in.read(buf)) > 0)
				sm3.update(buf, 0, n);
			byte[] out = new byte[sm3.getDigestSize()];
			sm3.doFinal(out, 0);
			return out;
		}
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		while ((n = in.read(buf)) > 0)
			sha1.update(buf, 0, n);
		return sha1.digest();
	}

	private static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}
}
