/*
 * Holds a code-defined table from exception class to Chinese message text, filled once by the
 * static initializer and read by CryptoException and its callers. Lookups use the exact class as
 * key, so a class without its own entry gets the generic unknown-exception text rather than a
 * parent's message. Some entries are format patterns meant for getMessageFormat.
 */
package com.tellafen.crypto.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * 不使用resource（xml），提示消息由代码定义。
 */
public class ExceptionMessage 
{
	private static Map<Class<? extends  Throwable>, String>  messageMap = new HashMap<Class<? extends  Throwable>, String>();
	
	static
	{
		setMessage(CryptoException.class ,"数字证书操作异常");
		setMessage(CancelException.class ,"用户取消操作");
		setMessage(DeviceOpenException.class ,"设备打开错误");
		setMessage(LoginException.class ,"数字证书登录错误");
		setMessage(PasswordException.class ,"数字证书密码错误");
		setMessage(PasswordWithRetryTimesException.class ,"数字证书密码错误，您还有%d次重试机会");
		setMessage(NoCertExistException.class ,"数字证书不存在");
		setMessage(NoDeviceExistException.class ,"数字证书设备不存在");
		setMessage(NotFindObjectException.class ,"找不到%1$s");
		setMessage(PendingException.class ,"%1$s正在进行中，请等待其完成后重试");
		setMessage(CryptoConfigException.class ,"加载密码库配置异常");
		
		setMessage(VersionCheckException.class ,"示例CA数字证书助手安装版本太低，请先升级");
		setMessage(AsymCryptException.class ,"非对称加解密异常");
		setMessage(CertException.class ,"证书编码或解码过程异常");
		setMessage(VerifyException.class ,"签名验证异常");
		setMessage(SignException.class ,"签名异常");
		setMessage(CertDetachedContainerException.class ,"没有与证书关联的容器");
		
		setMessage(ImportCertException.class, "证书导入失败");
		setMessage(ImportKeyPairException.class, "导入密钥对失败");
		setMessage(GenKeyPairException.class, "生成密钥对异常");
		setMessage(FormatDeviceException.class, "设备格式化异常");
		setMessage(SetPasswordException.class, "设置密码错误");
		
		setMessage(ContainerException.class ,"容器操作异常");
		setMessage(SymCryptException.class ,"对称加解密异常");
		setMessage(KeyException.class ,"密钥操作异常");
		setMessage(DataException.class ,"数据操作异常");
		setMessage(DeviceException.class ,"设备异常");
		setMessage(DigestException.class ,"摘要异常");
		setMessage(ObjectCreateException.class ,"对象创建异常");
		setMessage(InitAssistorException.class, "初始化数字证书助手异常");
		setMessage(ConnectionException.class, "设备连接异常，请激活设备后重试");
	}
	
	
	
	/**
	 * A second call for the same class replaces its earlier text.
	 */
	public static void setMessage(Class<? extends  Throwable> exClass, String message)
	{
		messageMap.put(exClass, message);
	}
	
	/**
	 * Returns the raw pattern, so entries containing %d or %1$s come back unformatted here.
	 */
	public static String getMessage(Class<? extends  Throwable> exClass )
	{
		if(messageMap.containsKey(exClass))
		{
			return messageMap.get(exClass);
		}
		else
		{
			return "未知异常";
		}
	}
	
	
	/**
	 * Fills the pattern with String.format, so the retry-count entry with 3 ends in 您还有3次重试机会; too
	 * few params for a pattern's specifiers makes String.format throw.
	 */
	public static String getMessageFormat(Class<? extends  Throwable> exClass ,Object ...params)
	{
		if(messageMap.containsKey(exClass))
		{
			String m=messageMap.get(exClass);
			return String.format(m, params);
		}
		else
		{
			return "未知异常";
		}
	}

}
