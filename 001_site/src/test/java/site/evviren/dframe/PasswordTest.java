/*
 * Runs test.Password's main and checks that the captured output holds, each after the label "加密
 * 后：", the hutool MD5 hex digest and the Sa-Token SHA-256 digest of the same password string.
 */
package site.evviren.dframe;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dev33.satoken.secure.SaSecureUtil;
import cn.hutool.crypto.digest.DigestUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import test.Password;

@ExtendWith(OutputCaptureExtension.class)
class PasswordTest {

    @Test
    void printsTheEditorAndBackOfficeDigests(CapturedOutput output) {
        Password.main(new String[0]);
        assertThat(output).contains("加密 后：" + DigestUtil.md5Hex("<PASSWORD>"), "加密 后：" + SaSecureUtil.sha256("<PASSWORD>"));
    }
}
