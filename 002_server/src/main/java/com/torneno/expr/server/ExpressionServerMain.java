package com.torneno.expr.server;

import com.torneno.common.config.ServiceManagerSpringConfig;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.tree.GenericFunctionRepository;
import com.torneno.expr.lor.LiteralObjectReferenceResolver;
import com.torneno.expr.lor.TranslationStringReferenceSpringConfig;
import com.torneno.expr.server.people.PeopleFunctionSpringConfig;
import com.torneno.expr.server.phonenumber.PhoneNumberFunctionSpringConfig;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * The expression server's start: reads the settings, builds the Spring context of the parts'
 * configurations, registers their functions, then evaluates one expression a line from standard
 * input as the settings' user and prints its result, or its error's message.
 */
public class ExpressionServerMain implements AutoCloseable {
  static final String SETTINGS_RESOURCE = "expression-server.properties";
  static final Class<?>[] ROOT_CONFIGURATIONS = {ServiceManagerSpringConfig.class, PhoneNumberFunctionSpringConfig.class,
      TranslationStringReferenceSpringConfig.class, PeopleFunctionSpringConfig.class, EPExFunctionsStartSpringConfig.class};

  private final AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
  private final GenericFunctionRepository functionRepository = new GenericFunctionRepository();
  private final ExpressionParser parser;
  private final AppianScriptContext context;

  public ExpressionServerMain(Properties settings) {
    ConfigurationFactory.setSettings(settings);
    spring.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("settings", settings));
    spring.register(ROOT_CONFIGURATIONS);
    spring.refresh();
    for (FunctionSupplier supplier : spring.getBeansOfType(FunctionSupplier.class).values()) {
      supplier.getFunctions().forEach(functionRepository::register);
    }
    parser = new ExpressionParser(spring.getBeansOfType(LiteralObjectReferenceResolver.class).values());
    new PagingFunctions().registerFunctions(functionRepository);
    context = new AppianScriptContext(functionRepository, new DefaultSession(
        settings.getProperty("user.name"), Locale.forLanguageTag(settings.getProperty("user.locale")),
        TimeZone.getTimeZone(settings.getProperty("user.timeZone", "UTC"))));
  }

  /** The settings shipped with the server, or those of the file at the path when one is given. */
  public static Properties loadSettings(String path) throws IOException {
    Properties settings = new Properties();
    try (InputStream in = path == null
        ? ExpressionServerMain.class.getClassLoader().getResourceAsStream(SETTINGS_RESOURCE)
        : new FileInputStream(path)) {
      settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
    return settings;
  }

  /** The expression's result as text, or the message of the error it raised. */
  public String evaluate(String expression) {
    try {
      return parser.parse(expression).eval(EvalPath.init(), context).toString();
    } catch (ScriptException | RuntimeException e) {
      return e.getMessage();
    }
  }

  @Override
  public void close() {
    spring.close();
  }

  public static void main(String[] args) throws IOException {
    try (ExpressionServerMain server = new ExpressionServerMain(loadSettings(args.length > 0 ? args[0] : null))) {
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        if (!line.isBlank()) {
          System.out.println(server.evaluate(line));
        }
      }
    }
  }
}
