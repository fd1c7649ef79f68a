package com.garvarel.interfacelib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import android_serialport_api.sample.IDCard;

/**
 * The serial-port ID-card reader: powered through the serial line's switch, it finds and selects
 * the card on it and reads its record, photo and physical ID.
 */
class IdCardDevice {
	private IDCard.Reader reader;
	private IDCard card;

	public boolean initDevice() {
		PowerControl.setUsartPower(1);
		reader = IDCard.Reader.open();
		return reader != null;
	}

	public boolean FindIDCard() {
		return reader != null && reader.card() != null;
	}

	public boolean SelectCard() {
		return FindIDCard();
	}

	public IDCard readCard() {
		card = FindIDCard() && SelectCard() ? reader.card() : null;
		return card;
	}

	public IDCard ReadCard() {
		return readCard();
	}

	public Bitmap getPhotoBmp() {
		return card == null || card.photo == null ? null : BitmapFactory.decodeByteArray(card.photo, 0, card.photo.length);
	}

	/** Copies the photo of the card read last into the buffer; its length, or -1 with none. */
	public int getIDbaseshenzhen(byte[] strbmphoto) {
		if (card == null || card.photo == null || card.photo.length > strbmphoto.length)
			return -1;
		System.arraycopy(card.photo, 0, strbmphoto, 0, card.photo.length);
		return card.photo.length;
	}

	public boolean lowreadmode() {
		return reader != null;
	}

	public String Softmodulenumber() {
		return reader == null ? "" : reader.module();
	}

	public String Read_SFZ_PHYIDNumber() {
		return FindIDCard() ? reader.card().phyid : "";
	}

	public String Read_ICSFZ_PHYIDNumber() {
		return Read_SFZ_PHYIDNumber();
	}
}
