/*
 * Builds a CryptoConfig from an XML stream by reading the root "version" attribute and turning
 * each child of the single "providers" element into a ProviderConfig chosen by its "type"
 * attribute. create does the parsing and always closes the stream. Both createFromAssistor
 * variants fetch the stream from Assistor and pass it to create. The listener variant adds
 * recovery callbacks and an optional VersionChecker pass.
 */
package com.tellafen.crypto.imp.config;

import android.content.Context;

import com.tellafen.crypto.Assistor;
import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.config.CryptoConfigListener;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.config.VersionChecker;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.exception.PendingException;
import com.tellafen.crypto.exception.VersionCheckException;
import com.tellafen.crypto.imp.file.ProviderConfigFile;
import com.tellafen.crypto.imp.lmblue.ProviderConfigLmblue;
import com.tellafen.crypto.imp.lmkj.ProviderConfigLmkj;
import com.tellafen.crypto.imp.lmotg.ProviderConfigLmotg;
import com.tellafen.crypto.imp.lmtf.ProviderConfigLmtf;
import com.tellafen.crypto.imp.pkcs11.ProviderConfigPkcs11;
import com.tellafen.crypto.imp.securecore.ProviderConfigSecureCore;
import com.tellafen.crypto.imp.zfnzsim.ProviderConfigZfnzsim;
import com.tellafen.crypto.imp.zfsim.ProviderConfigZfsim;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 创建config对象具体实现类。
 * CryptoConfig实现复杂逻辑代码工作都在本类中完成。
 */
public class CryptoConfigFactoryImp extends CryptoConfigFactory {
	
	/**
	 * Set by each create call and read by createProviderConfig for the "file" type, so create must
	 * assign it before the provider loop runs.
	 */
	private Context mContext;

	@Override
	public CryptoConfig create(Context context, InputStream inputStream) throws CryptoConfigException {
		mContext = context;
		
		// 获取xml文档对象
		DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
		// 禁止DOCTYPE声明，防止外部实体注入；解析器不支持该特性时忽略
		try {
			// Rejecting DOCTYPE declarations blocks external entities; a parser that lacks this
			// feature throws, which is ignored, leaving only the entity-expansion setting below in
			// force.
			df.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
		}
		df.setExpandEntityReferences(false);
		CryptoConfig cryptoConfigImp = new CryptoConfigImp();
		try {
			// 加载xml文档
			DocumentBuilder db = df.newDocumentBuilder();
			Document document = db.parse(inputStream);
			Element root = document.getDocumentElement();
			// 分析出版本信息
			String versionStr = ConfigUtil.getAttribute(root, "version"); 
			// The parsed version is stored with the provider list so the listener variant of
			// createFromAssistor can hand it to VersionChecker.checkVersion.
			Version version = Version.parse(versionStr);
			// 找到providers节点
			NodeList nodeList = root.getElementsByTagName("providers");
			if (nodeList == null) {
				CryptoConfigException e = new CryptoConfigException();
				e.setDetailMessage("miss providers node");
				throw e;
			}
			// getElementsByTagName searches all descendants, not just direct children, so zero
			// matches and two or more matches anywhere under the root both fail here.
			if (nodeList.getLength() != 1) {
				CryptoConfigException e = new CryptoConfigException();
				e.setDetailMessage("too many providers node");
				throw e;
			}
			List<ProviderConfig> providerConfigs = new ArrayList<ProviderConfig>();
			Node node = nodeList.item(0);
			// Each child element becomes one ProviderConfig in document order; a single
			// unrecognised or malformed child aborts the whole parse.
			List<Element> childElements = ConfigUtil.childElements(node);
			for (int i = 0; i < childElements.size(); ++i) {
				ProviderConfig providerConfig = createProviderConfig(childElements.get(i));
				providerConfigs.add(providerConfig);
			}
			cryptoConfigImp.setProviderConfigs(providerConfigs);
			cryptoConfigImp.setVersion(version);
			return cryptoConfigImp;
		} catch (Exception e) {
			// Parser errors and the CryptoConfigExceptions thrown above all end up here and are
			// rewrapped in a new CryptoConfigException that keeps only the caught exception's
			// message.
			CryptoConfigException cce = new CryptoConfigException();
			cce.setDetailMessage(e.getMessage());
			throw cce;
		}finally {
			try {
				// The stream is closed on success and on failure alike, so callers must not reuse
				// it; a failure while closing is ignored.
				inputStream.close();
			} catch (IOException e) {
			}
		}
	}

	// 分析读取到的provider标签信息。
	private ProviderConfig createProviderConfig(Element element) throws CryptoConfigException {
		// The type is lowercased before comparing, so "PKCS11" and "pkcs11" pick the same branch;
		// an unknown value falls through to the exception at the end.
		String type = ConfigUtil.getAttribute(element, "type");
		if (type.toLowerCase().equals("file")) {
			return ProviderConfigFile.create(element, mContext);
		}
		else if (type.toLowerCase().equals("pkcs11")) {
			return ProviderConfigPkcs11.create(element);
		}
		else if (type.toLowerCase().equals("lmkj")) {
			return ProviderConfigLmkj.create(element);
		}
		else if (type.toLowerCase().equals("lmtf")) {
			return ProviderConfigLmtf.create_2(element);
		}
		else if (type.toLowerCase().equals("lmblue")) {
			return ProviderConfigLmblue.create_2(element);
		}
		else if (type.toLowerCase().equals("lmotg")) {
			return ProviderConfigLmotg.create_2(element);
		}
		else if (type.toLowerCase().equals("zfsim")) {
			return ProviderConfigZfsim.create(element);
		}
		else if (type.toLowerCase().equals("zfnzsim")) {
			return ProviderConfigZfnzsim.create(element);
		}
		else if (type.toLowerCase().equals("securecore")) {
			return ProviderConfigSecureCore.create(element);
		}
		else {
			CryptoConfigException e = new CryptoConfigException();
			e.setDetailMessage("illegal type attribute");
			throw e;
		}
	}

	@Override
	public CryptoConfig createFromAssistor(Context context)
			throws CryptoConfigException {
		try {
			InputStream is = Assistor.getCryptoConfig(context);
			return create(context, is);
		} catch (Exception e) {
			CryptoConfigException cce = new CryptoConfigException();
			cce.setDetailMessage(e.getMessage());
			throw cce;			
		}
	}

	/**
	 * Listener callbacks return 0 to fail with the original error, 2 to throw PendingException,
	 * and any other value to retry once with no listener and no checker. The retry therefore gets
	 * no further callbacks and no version check, and it cannot recurse again.
	 */
	@Override
	public CryptoConfig createFromAssistor(Context context,
			CryptoConfigListener listener, VersionChecker versionChecker)
			throws CryptoConfigException, VersionCheckException, PendingException {
		InputStream is;
		try {
			is = Assistor.getCryptoConfig(context);
		} catch (Exception e) {
			if (listener == null) {
				CryptoConfigException cce = new CryptoConfigException();
				cce.setDetailMessage(e.getMessage());
				throw cce;		
			}
			int result = listener.onNotFoundConfig(context);
			if (result == 0) {
				CryptoConfigException cce = new CryptoConfigException();
				cce.setDetailMessage(e.getMessage());
				throw cce;
			}
			else if (result == 2) {
				throw new PendingException("更新应用程序");
			}
			else {
				return createFromAssistor(context, null, null);
			}
		}
		
		// A parse failure is routed to onConfigParseError, whereas a missing stream above goes to
		// onNotFoundConfig.
		CryptoConfig cryptoConfig;
		try {
			cryptoConfig = create(context, is);
		} catch (CryptoConfigException e) {
			if (listener == null) {
				throw e;
			}
			int result = listener.onConfigParseError(context);
			if (result == 0) {
				CryptoConfigException cce = new CryptoConfigException();
				cce.setDetailMessage(e.getMessage());
				throw cce;				
			}
			else if (result == 2) {
				throw new PendingException("更新应用程序");
			}
			else {
				return createFromAssistor(context, null, null);
			}			
		}
		
		if (versionChecker != null) {
			// The overall version is checked first, then each provider in turn; the loop stops at
			// the first provider that fails, so later providers are not checked.
			boolean ok = versionChecker.checkVersion(cryptoConfig.getVersion());
			if (ok) {
				List<ProviderConfig> providerConfigs = cryptoConfig.getProviderConfigs();
				for (ProviderConfig providerConfig : providerConfigs) {
					ok = versionChecker.checkProviderVersion(providerConfig);
					if (!ok) {
						break;
					}
				}
			}
			if (!ok) {
				if (listener == null) {
					throw new VersionCheckException();
				}
				int result = listener.onVersionCheckFailed(context);
				if (result == 0) {
					throw new VersionCheckException();
				}
				else if (result == 2) {
					throw new PendingException("正在更新应用程序");
				}
				else {
					return createFromAssistor(context, null, null);
				}
			}
		}
		
		// This point is reached either with no checker or after every check passed.
		return cryptoConfig;
	}
}
