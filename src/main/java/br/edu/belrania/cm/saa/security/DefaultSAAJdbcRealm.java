package br.edu.belrania.cm.saa.security;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.shiro.realm.jdbc.JdbcRealm;
import org.apache.shiro.util.JdbcUtils;

/**
 * JdbcRealm whose queries read the Usuario, Papel and Sistema tables; roles are limited to the
 * system whose sigla is "saa" unless setSystem replaces the roles query.
 */
public class DefaultSAAJdbcRealm extends JdbcRealm {

    private static final String DEFAULT_SYSTEM = "saa";
    protected static final String AUTHENTICATION_QUERY = "SELECT senha FROM Usuario WHERE login = ?";
    protected static final String USER_NAME_QUERY = "SELECT nome FROM Usuario WHERE login = ?";
    /**
     * The only placeholder is the login; the system sigla is part of the SQL text itself.
     */
    protected static final String USER_ROLES_QUERY = "SELECT nome FROM Papel WHERE id in(SELECT Papel_id FROM PapelDoUsuario WHERE Usuario_id in(SELECT id FROM Usuario WHERE login = ?)) AND Sistema_id in(SELECT id FROM Sistema WHERE sigla = '" + DEFAULT_SYSTEM + "')";

    public DefaultSAAJdbcRealm() {
        super();
        authenticationQuery = AUTHENTICATION_QUERY;
        userRolesQuery = USER_ROLES_QUERY;
        try {
            // The JNDI name "saa" must be bound; if the lookup fails, only a console message is
            // printed and the realm is left without a data source.
            setDataSource((DataSource) new InitialContext().lookup("saa"));
        } catch (NamingException e) {
            System.out.println("ERRO: " + e.getMessage());
        }
    }

    /**
     * Retorna todos os papéis (ou perfis) existentes para o sistema/aplicação
     * ao qual o usuário possui permissões ativas no sistema de autenticação.
     *
     * Se nenhum papel, ou seja, permissão ao sistema for encontrada o resultado
     * será uma lista vazia. Em caso de erro durante a consulta, o erro será
     * jogado no console e a lista retornada contém os papéis lidos até então.
     *
     * @param username {@link String} representando usuário que está tentando
     * acessar o sistema.
     * @return {@link List}, contendo os papéis do usuário.
     */
    public List<String> getRoleNamesForUser(String username) {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<String> roleNames = new ArrayList<>();
        try {
            conn = dataSource.getConnection();
            // Reads the field, so a query set by setSystem takes effect here.
            ps = conn.prepareStatement(userRolesQuery);
            ps.setString(1, username);
            // Fetch role names from database
            rs = ps.executeQuery();
            while (rs.next()) {
                String roleName = rs.getString(1);
                if (roleName != null) {
                    roleNames.add(roleName);
                }
            }
        } catch (SQLException e) {
            // The exception is swallowed, so callers get the roles read so far, often an empty
            // list, which SecureController treats as no permission.
            System.out.println("There was a SQL error while authorizing user [" + username + "]");
        } finally {
            // Closed in reverse order of opening; any of them may still be null if an earlier step
            // failed.
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(ps);
            JdbcUtils.closeConnection(conn);
        }
        return roleNames;
    }

    /**
     * Retorna apenas o nome completo do usuário a partir do seu login
     * (username) fornecido e que está registrado na base de dados.
     *
     * @param username {@link String} representando usuário que está tentando
     * acessar o sistema.
     * @return {@link String} contendo o nome completo do usuário, ou null se
     * não for encontrado ou em caso de erro.
     */
    public String getNameForUser(String username) {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String name = null;
        try {
            conn = dataSource.getConnection();
            // Uses the constant, so setSystem does not scope this lookup by system.
            ps = conn.prepareStatement(USER_NAME_QUERY);
            ps.setString(1, username);
            // Fetch user full name from database
            rs = ps.executeQuery();
            // Only the first result is used, since usernames should be unique
            if (rs.next()) {
                name = rs.getString(1);
            }
        } catch (SQLException e) {
            System.out.println("There was a SQL error while authorizing user [" + username + "]");
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(ps);
            JdbcUtils.closeConnection(conn);
        }
        return name;
    }

    /**
     * Altera a consulta SQL que retornará as permissões do usuário a partir
     * do seu login, restrita à sigla do sistema informada.
     *
     * @param systemSigla {@link String} representando a sigla do sistema ao qual
     * o usuário possui permissão e ao qual deve ser utilizado para a pesquisa
     * de papéis do usuário na base de dados.
     */
    protected void setSystem(String systemSigla) {
        // Escape single quotes so the sigla stays inside the SQL string literal
        String query = "SELECT nome FROM Papel WHERE id in(SELECT Papel_id FROM PapelDoUsuario WHERE Usuario_id in(SELECT id FROM Usuario WHERE login = ?)) AND Sistema_id in(SELECT id FROM Sistema WHERE sigla = '" + String.valueOf(systemSigla).replace("'", "''") + "')";
        // String.valueOf turns a null sigla into the text "null"; only the roles query changes.
        setUserRolesQuery(query);
    }
}
