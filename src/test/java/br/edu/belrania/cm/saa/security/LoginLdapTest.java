/*
 * Runs LDAP logins through the controller against an in-memory directory server and the shared
 * test database, covering success, unknown accounts, and wrong or empty passwords. ana's LDAP
 * password is senhaLdap while her database row holds only the hash of an empty password, so a
 * successful login shows the password was checked by LDAP.
 */
package br.edu.belrania.cm.saa.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoginLdapTest {

    private static final String BASE = "dc=belrania,dc=edu,dc=br";
    private static InMemoryDirectoryServer servidor;
    private static String host;
    private SecureController controller;

    @BeforeClass
    public static void iniciarServidor() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // Port 0 lets the system pick a free port; the actual port is read after startListening
        // and joined into host as host:port.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), 0, null));
        servidor = new InMemoryDirectoryServer(config);
        // The base entry must exist before entries under it can be added.
        servidor.add("dn: " + BASE, "objectClass: domain", "dc: belrania");
        servidor.add("dn: uid=ana," + BASE, "objectClass: inetOrgPerson", "uid: ana",
                "cn: Ana Costa", "sn: Costa", "userPassword: senhaLdap");
        servidor.add("dn: uid=joao," + BASE, "objectClass: inetOrgPerson", "uid: joao",
                "cn: João da Silva", "sn: Silva", "userPassword: outraSenha");
        servidor.startListening();
        host = "127.0.0.1:" + servidor.getListenPort();
    }

    @AfterClass
    public static void pararServidor() {
        // Passing true also closes client connections that are still open.
        servidor.shutDown(true);
    }

    @Before
    public void configurar() throws Exception {
        // Gives each test a fresh security manager, realm and unbound subject, so no login carries
        // over between tests.
        controller = BancoSaa.controladorDeTeste();
    }

    private void entrar(String username, String password) throws Exception {
        controller.setUsername(username);
        controller.setPassword(password);
        controller.loginLdap(host, BASE);
    }

    @Test
    public void loginLdapComSenhaCorreta() throws Exception {
        entrar("ana", "senhaLdap");
        assertTrue(SecurityUtils.getSubject().isAuthenticated());
        assertEquals("Ana Costa", SecurityUtils.getSubject().getSession().getAttribute("userFullName"));
    }

    @Test
    public void loginLdapSemConta() {
        assertThrows(UnknownAccountException.class, () -> entrar("ninguem", "senhaLdap"));
        // A filter wildcard used as the username must not match any entry.
        assertThrows(UnknownAccountException.class, () -> entrar("*", "senhaLdap"));
    }

    @Test
    public void loginLdapComSenhaErradaOuVazia() {
        assertThrows(IncorrectCredentialsException.class, () -> entrar("ana", "errada"));
        // An empty password must be refused as wrong credentials, since an LDAP simple bind with
        // an empty password would count as anonymous.
        assertThrows(IncorrectCredentialsException.class, () -> entrar("ana", ""));
        assertFalse(SecurityUtils.getSubject().isAuthenticated());
    }
}
