package com.tellafen.pki;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 验证器<br>
 * 这个类实现了一个验证器。这个类空的实例在调用{@link #verify(Cert)}时不会抛出异常。
 * {@link #add(Verifier)}和{@link #remove(Verifier)}可以添加或是去除其它的验证器。
 * @see com.tellafen.pki.SignVerifier
 *
 */
public class Verifiers implements Verifier {
    LinkedList vs;

    /**
	 * 构造一个验证器
	 */
    public Verifiers() {
        this.vs = new LinkedList();
    }

    /**
	 * 依次用已添加的验证器验证证书，任一验证失败即抛出异常。
	 * 
	 * @param c
	 *            要验证的证书
	 */
    @Override
    public void verify(Cert c) throws VerifyException, CertException {
        Iterator i = this.vs.iterator();
        while (i.hasNext())
            ((Verifier) i.next()).verify(c);
    }

    /**
	 * 添加验证器。<br>
	 * 
	 * @param v
	 *            要添加的验证器
	 */
    public void add(Verifier v) {
        this.vs.add(v);
    }

    /**
	 * 删除验证器。<br>
	 * 
	 * @param v
	 *            要删除的验证器。<br>
	 *            此验证器应被添加过，否则将不起作用
	 */
    public void remove(Verifier v) {
        this.vs.remove(v);
    }

    public Iterator iterator() {
        return this.vs.iterator();
    }
}
