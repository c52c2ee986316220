package br.edu.belrania.cm.saa.security;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.util.ThreadContext;
import org.h2.jdbcx.JdbcDataSource;

/**
 * Faz o papel do contêiner nos testes e no exemplo: um banco H2 em memória,
 * criado a partir de saa.sql e publicado no JNDI (simple-jndi) como "saa".
 *
 */
final class BancoSaa {

    /**
     * This is shared by every test class in the JVM and built at most once.
     */
    private static DataSource dadosDeTeste;

    private BancoSaa() {
    }

    /**
     * Cria um banco vazio com as tabelas do SAA e o publica como "saa".
     */
    static DataSource criar(String nome) throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the connection below closes;
        // without it the tables would vanish. Each name gives a separate database.
        ds.setURL("jdbc:h2:mem:" + nome + ";DB_CLOSE_DELAY=-1");
        try (Connection conn = ds.getConnection(); Statement st = conn.createStatement()) {
            // saa.sql must be on the classpath.
            st.execute("RUNSCRIPT FROM 'classpath:/saa.sql'");
        }
        // Using rebind means a later call replaces the earlier "saa" binding instead of failing.
        new InitialContext().rebind("saa", ds);
        return ds;
    }

    /**
     * Executa um comando SQL com os valores como parâmetros.
     */
    static void executar(DataSource ds, String sql, Object... valores) throws Exception {
        try (Connection conn = ds.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            // JDBC parameters are 1-based, so valores[0] fills the first "?".
            for (int i = 0; i < valores.length; i++) {
                ps.setObject(i + 1, valores[i]);
            }
            ps.executeUpdate();
        }
    }

    /**
     * Banco dos testes, publicado como "saa": sistemas "saa" e "outro", com o
     * papel "admin" no primeiro e "aluno" no segundo. Usuários (senha
     * "segredo"): joao (SHA-256, admin e aluno), maria (SHA-512, admin),
     * pedro (SHA-256, só aluno); ana, usuária LDAP, com o hash da senha vazia
     * (admin).
     */
    static synchronized DataSource dadosDeTeste() throws Exception {
        // The synchronized null check ensures the fixed ids are inserted only once.
        if (dadosDeTeste == null) {
            Criptografia cripto = new Criptografia();
            DataSource ds = criar("testes");
            executar(ds, "INSERT INTO Sistema VALUES (?, ?), (?, ?)", 1, "saa", 2, "outro");
            executar(ds, "INSERT INTO Papel VALUES (?, ?, ?), (?, ?, ?)", 1, "admin", 1, 2, "aluno", 2);
            // ana's password is checked against LDAP. Her row only supplies her name and role.
            executar(ds, "INSERT INTO Usuario VALUES (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?)",
                    1, "joao", cripto.encriptarSha256Hash("segredo"), "João da Silva",
                    2, "maria", cripto.encriptarSha512Hash("segredo"), "Maria Souza",
                    3, "pedro", cripto.encriptarSha256Hash("segredo"), "Pedro Lima",
                    4, "ana", cripto.encriptarSha256Hash(""), "Ana Costa");
            // These are (usuario, papel) pairs: joao 1 and 2, maria 1, pedro 2, ana 1.
            executar(ds, "INSERT INTO PapelDoUsuario VALUES (?, ?), (?, ?), (?, ?), (?, ?), (?, ?)",
                    1, 1, 1, 2, 2, 1, 3, 2, 4, 1);
            dadosDeTeste = ds;
        }
        return dadosDeTeste;
    }

    /**
     * Faz o papel da aplicação sobre o banco dos testes: o SecurityManager do
     * Shiro com o realm, e um Subject novo para a thread.
     */
    static SecureController controladorDeTeste() throws Exception {
        dadosDeTeste();
        DefaultSAAJdbcRealm realm = new DefaultSAAJdbcRealm();
        // This replaces the global SecurityManager on every call, so each test gets a new realm.
        SecurityUtils.setSecurityManager(new DefaultSecurityManager(realm));
        // Drops any Subject a previous test left on this thread, so a login from one test does not
        // carry into the next.
        ThreadContext.unbindSubject();
        return new SecureController(realm);
    }
}
