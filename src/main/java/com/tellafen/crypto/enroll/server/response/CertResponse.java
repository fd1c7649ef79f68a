package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.Container;

/** The certificates (and keys) the enrolment server issued, installed into the requesting container. */
public interface CertResponse {
	public void install(Container container) throws CertResponseInstallException;
}
