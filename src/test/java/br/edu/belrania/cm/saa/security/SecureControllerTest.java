/*
 * Drives database logins through the controller on the shared test data: a correct login fills the
 * session and roles, logout ends authentication, SHA-512 hashes need the algorithm set first, and
 * wrong passwords or users without a role in the selected system are refused.
 */
package br.edu.belrania.cm.saa.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import br.edu.belrania.cm.saa.security.exceptions.PermissionException;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.junit.Before;
import org.junit.Test;

public class SecureControllerTest {

    private SecureController controller;

    @Before
    public void configurar() throws Exception {
        // Fresh security manager and unbound subject per test, so each one starts unauthenticated.
        controller = BancoSaa.controladorDeTeste();
    }

    private void entrar(String username, String password) throws Exception {
        controller.setUsername(username);
        controller.setPassword(password);
        controller.login();
    }

    @Test
    public void loginComSenhaCorretaELogout() throws Exception {
        entrar("joao", "segredo");
        Subject subject = SecurityUtils.getSubject();
        assertTrue(subject.isAuthenticated());
        Session session = subject.getSession();
        assertEquals("João da Silva", session.getAttribute("userFullName"));
        assertEquals("joao", session.getAttribute("user"));
        // The session timeout is expected to equal the controller's configured value.
        assertEquals(controller.getTimeout(), session.getTimeout());
        assertTrue(subject.hasRole("admin"));
        // aluno belongs to system outro, so only admin applies in the selected system.
        assertFalse(subject.hasRole("aluno"));
        controller.logout();
        assertFalse(SecurityUtils.getSubject().isAuthenticated());
    }

    @Test
    public void loginComSha512() throws Exception {
        // maria's stored hash is SHA-512, so the algorithm must be switched before login.
        controller.setHashAlgoritm(SecureController.SHA512);
        entrar("maria", "segredo");
        assertTrue(SecurityUtils.getSubject().isAuthenticated());
    }

    @Test
    public void loginRecusado() {
        assertThrows(IncorrectCredentialsException.class, () -> entrar("joao", "errada"));
        // pedro's password is right, but his only role, aluno, is in another system.
        assertThrows(PermissionException.class, () -> entrar("pedro", "segredo"));
        assertFalse(SecurityUtils.getSubject().isAuthenticated());
    }
}
