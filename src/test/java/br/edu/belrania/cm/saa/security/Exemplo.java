package br.edu.belrania.cm.saa.security;

import javax.sql.DataSource;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;

/**
 * Exemplo de uso (não faz parte do jar): faz o papel do contêiner (banco H2
 * publicado no JNDI como "saa", com o usuário "joao", senha "segredo", e o
 * papel "admin" no sistema "saa") e o da aplicação (o SecurityManager do
 * Shiro com o realm), e então entra com o login e a senha informados.
 *
 */
public class Exemplo {

    public static void main(String[] args) throws Exception {
        // Uses a different name from "testes", so it does not clash with the test database.
        DataSource ds = BancoSaa.criar("exemplo");
        BancoSaa.executar(ds, "INSERT INTO Sistema VALUES (?, ?)", 1, "saa");
        BancoSaa.executar(ds, "INSERT INTO Papel VALUES (?, ?, ?)", 1, "admin", 1);
        BancoSaa.executar(ds, "INSERT INTO Usuario VALUES (?, ?, ?, ?)",
                1, "joao", new Criptografia().encriptarSha256Hash("segredo"), "João da Silva");
        BancoSaa.executar(ds, "INSERT INTO PapelDoUsuario VALUES (?, ?)", 1, 1);

        DefaultSAAJdbcRealm realm = new DefaultSAAJdbcRealm();
        SecurityUtils.setSecurityManager(new DefaultSecurityManager(realm));

        SecureController controller = new SecureController(realm);
        // args[0] is the login and args[1] is the password. Fewer arguments throw before any login
        // is attempted.
        controller.setUsername(args[0]);
        controller.setPassword(args[1]);
        try {
            controller.login();
            // login() puts the user's full name into the session.
            System.out.println(SecurityUtils.getSubject().getSession().getAttribute("userFullName"));
            controller.logout();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}
