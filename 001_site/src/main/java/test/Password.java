/*
 * Prints two hashes of one sample password, for comparison with stored values: an MD5 hex digest
 * for script-editor login and a Sa-Token SHA-256 digest for back-office login.
 */
package test;

import cn.dev33.satoken.secure.SaSecureUtil;
import cn.hutool.crypto.digest.DigestUtil;

/**
 * 密码加密方式
 */
public class Password {
	public static void main(String[] arg) {


		String passwd = "<PASSWORD>";
		//脚本编辑登录用的
		String dbpassword = DigestUtil.md5Hex(passwd);

		//后台登录用的
		String userpasswd = SaSecureUtil.sha256(passwd);

		System.out.println("脚本编辑登录密码：" + passwd + ",加密 后：" + dbpassword);
		System.out.println("后台登录密码：" + passwd + ",加密 后：" + userpasswd);
	}
}
